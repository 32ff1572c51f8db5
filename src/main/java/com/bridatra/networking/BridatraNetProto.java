package com.bridatra.networking;

import com.google.protobuf.Descriptors;
import com.google.protobuf.ExtensionRegistry;
import com.google.protobuf.ExtensionRegistryLite;

public final class BridatraNetProto {

  /** Serialized terminal.proto, built before the message descriptors below are looked up. */
  private static Descriptors.FileDescriptor
    descriptor = Descriptors.FileDescriptor
      .internalBuildGeneratedFileFrom(new java.lang.String[] {
        "\n\u000eterminal.proto\u0012\u0014barcoders_networking\"\u00c5\u0010\n\fDisplayState\u00127\n\u0004menu\u0018\u0014 \u0001(\u000b2'.barcoders_networking.DisplayState.MenuH\0\u0012E\n\ttermInput\u0018\u001e \u0001(\u000b20.barcoders_networking.DisplayState.TerminalInputH\0\u0012Q\n\u0011passwordChallenge\u00182 \u0001(\u000b24.barcoders_networking.DisplayState.PasswordChallengeH\0\u0012D\n\u0007pending\u0018< \u0001(\u000b21.barcoders_networking.DisplayState.PendingRequestH\0\u0012G\n\ferrorDisplay\u0018F \u0001(\u000b2/.barcoders_networking.DisplayState.ErrorDisplayH\0\u0012=\n\u0005texts\u0018\n \u0003(\u000b2..barcoders_networking.DisplayState.DisplayText\u0012B\n\u000bspokenTexts\u0018\u000f \u0003(\u000b2-.barcoders_networking.DisplayState.SpokenText\u0012?\n\npopupImage\u0018( \u0001(\u000b2+.barcoders_networking.DisplayState.ImageRef\u00127\n\u0005sound\u0018Z \u0001(\u000e2(.barcoders_networking.DisplayState.Sound\u0012\u0014\n\finputCounter\u0018P \u0001(\u0005\u001ac\n\u000bDisplayText\u0012\u000b\n\u0003row\u0018\n \u0001(\u0005\u0012\u000b\n\u0003col\u0018\u0014 \u0001(\u0005\u0012\f\n\u0004text\u0018\u001e \u0001(\t\u0012\u0015\n\rforegroundRGB\u00182 \u0001(\t\u0012\u0015\n\rbackgroundRGB\u0018< \u0001(\t\u001a\u00fa\u0005\n\rTerminalInput\u0012\u0014\n\fallowScanner\u0018\u0014 \u0001(\b\u0012\u0017\n\u000fclearScanBuffer\u0018\u0015 \u0001(\b\u0012\u0015\n\rallowKeyboard\u0018\u001e \u0001(\b\u0012 \n\u0018immediatelyTakeFirstChar\u0018\u001f \u0001(\b\u0012\u001a\n\u0012disallowEmptyInput\u0018  \u0001(\b\u0012\u0018\n\u0010onlyAllowNumbers\u0018! \u0001(\b\u0012\u0011\n\tmaskInput\u0018\" \u0001(\b\u0012\u0015\n\rforceCapsLock\u0018# \u0001(\b\u0012\u001c\n\u0014disallowFunctionKeys\u0018$ \u0001(\b\u0012!\n\u0019disableAutoReturnWhenFull\u0018% \u0001(\b\u0012\u0013\n\u000bdisableEcho\u0018& \u0001(\b\u0012\u0011\n\tcursorRow\u0018( \u0001(\u0005\u0012\u0011\n\tcursorCol\u00182 \u0001(\u0005\u0012\u0012\n\ninputWidth\u00183 \u0001(\u0005\u0012\u0016\n\u000einputTimeoutMS\u0018< \u0001(\u0005\u0012E\n\u0005sound\u0018F \u0001(\u000e26.barcoders_networking.DisplayState.TerminalInput.Sound\u0012Y\n\rinputKeyboard\u0018P \u0001(\u000e2B.barcoders_networking.DisplayState.TerminalInput.KeyboardInputType\u0012\u0014\n\fdefaultInput\u0018Z \u0001(\t\u0012\u0016\n\u000emaxInputLength\u0018d \u0001(\u0005\"z\n\u0005Sound\u0012\b\n\u0004None\u0010\0\u0012\t\n\u0005Good1\u0010\u0001\u0012\t\n\u0005Good2\u0010\u0002\u0012\t\n\u0005Error\u0010\u0003\u0012\b\n\u0004Done\u0010\u0004\u0012\b\n\u0004Attn\u0010\u0005\u0012\b\n\u0004High\u0010\u0006\u0012\b\n\u0004Many\u0010\u0007\u0012\b\n\u0004More\u0010\b\u0012\n\n\u0006Verify\u0010\t\u0012\b\n\u0004NLoc\u0010\n\"-\n\u0011KeyboardInputType\u0012\f\n\bKeyboard\u0010\0\u0012\n\n\u0006Numpad\u0010\u0001\u001aR\n\u0004Menu\u0012\r\n\u0005title\u0018\n \u0003(\t\u0012\u000f\n\u0007options\u0018\u0014 \u0003(\t\u0012\u0012\n\ncancelText\u0018\u001e \u0001(\t\u0012\u0016\n\u000einputTimeoutMS\u0018( \u0001(\u0005\u001a4\n\u0011PasswordChallenge\u0012\u0011\n\talgorithm\u0018\n \u0001(\t\u0012\f\n\u0004salt\u0018\u0014 \u0001(\f\u001a\u00c2\u0001\n\nSpokenText\u0012\f\n\u0004text\u0018\n \u0001(\t\u0012R\n\rrepeatOptions\u0018\u0014 \u0001(\u000b2;.barcoders_networking.DisplayState.SpokenText.RepeatOptions\u0012\u0010\n\bsuppress\u0018\u001e \u0001(\b\u0012\f\n\u0004tags\u0018( \u0003(\t\u001a2\n\rRepeatOptions\u0012\u0010\n\bnRepeats\u0018\n \u0001(\u0005\u0012\u000f\n\u0007pauseMS\u0018\u0014 \u0001(\u0005\u001a\u0017\n\bImageRef\u0012\u000b\n\u0003url\u0018\n \u0001(\t\u001a\u0010\n\u000ePendingRequest\u001aa\n\fErrorDisplay\u0012\u0012\n\ntimeoutSec\u0018\n \u0001(\u0005\u0012=\n\u0005texts\u0018\u0014 \u0003(\u000b2..barcoders_networking.DisplayState.DisplayText\"z\n\u0005Sound\u0012\b\n\u0004None\u0010\0\u0012\t\n\u0005Good1\u0010\u0001\u0012\t\n\u0005Good2\u0010\u0002\u0012\t\n\u0005Error\u0010\u0003\u0012\b\n\u0004Done\u0010\u0004\u0012\b\n\u0004Attn\u0010\u0005\u0012\b\n\u0004High\u0010\u0006\u0012\b\n\u0004Many\u0010\u0007\u0012\b\n\u0004More\u0010\b\u0012\n\n\u0006Verify\u0010\t\u0012\b\n\u0004NLoc\u0010\nB\u0005\n\u0003inp\"\u00db\n\n\u0010SendInputRequest\u0012\u0011\n\tsessionID\u0018\n \u0001(\t\u0012\u0018\n\u0010screenWidthChars\u0018\u0014 \u0001(\u0005\u0012\u0019\n\u0011screenHeightChars\u0018\u001e \u0001(\u0005\u0012\u0014\n\finputCounter\u0018( \u0001(\u0005\u0012F\n\u0007timeout\u0018n \u0001(\u000b23.barcoders_networking.SendInputRequest.TimeoutEventH\0\u0012L\n\u0005close\u0018x \u0001(\u000b2;.barcoders_networking.SendInputRequest.CloseConnectionEventH\0\u0012I\n\bkeyboard\u0018\u0082\u0001 \u0001(\u000b24.barcoders_networking.SendInputRequest.KeyboardEventH\0\u0012G\n\u0007scanner\u0018\u008c\u0001 \u0001(\u000b23.barcoders_networking.SendInputRequest.ScannerEventH\0\u0012A\n\u0004menu\u0018\u0096\u0001 \u0001(\u000b20.barcoders_networking.SendInputRequest.MenuEventH\0\u0012A\n\u0004wait\u0018\u00a0\u0001 \u0001(\u000b20.barcoders_networking.SendInputRequest.WaitEventH\0\u0012E\n\u0006cancel\u0018\u00aa\u0001 \u0001(\u000b22.barcoders_networking.SendInputRequest.CancelEventH\0\u001a\u00a3\u0002\n\rKeyboardEvent\u0012\u000e\n\u0004data\u0018\n \u0001(\tH\0\u0012O\n\u0007keyCode\u0018\u0014 \u0001(\u000e2<.barcoders_networking.SendInputRequest.KeyboardEvent.KeyCodeH\0\"\u00a7\u0001\n\u0007KeyCode\u0012\u0007\n\u0003ESC\u0010\0\u0012\u0006\n\u0002UP\u0010\u0001\u0012\b\n\u0004DOWN\u0010\u0002\u0012\b\n\u0004LEFT\u0010\u0003\u0012\t\n\u0005RIGHT\u0010\u0004\u0012\u0006\n\u0002F1\u0010\u0005\u0012\u0006\n\u0002F2\u0010\u0006\u0012\u0006\n\u0002F3\u0010\u0007\u0012\u0006\n\u0002F4\u0010\b\u0012\u0006\n\u0002F5\u0010\t\u0012\u0006\n\u0002F6\u0010\n\u0012\u0006\n\u0002F7\u0010\u000b\u0012\u0006\n\u0002F8\u0010\f\u0012\u0006\n\u0002F9\u0010\r\u0012\u0007\n\u0003F10\u0010\u000e\u0012\u0007\n\u0003F11\u0010\u000f\u0012\u0007\n\u0003F12\u0010\u0010\u0012\t\n\u0005ENTER\u0010\u0011B\u0007\n\u0005input\u001a\u00e0\u0002\n\fScannerEvent\u0012\f\n\u0004data\u0018\n \u0001(\t\u0012T\n\u000bbarcodeType\u0018\u0014 \u0001(\u000e2?.barcoders_networking.SendInputRequest.ScannerEvent.BarcodeType\"\u00eb\u0001\n\u000bBarcodeType\u0012\u000b\n\u0007Unknown\u0010\0\u0012\b\n\u0004BUpc\u0010\u0001\u0012\u000b\n\u0007Codabar\u0010\u0002\u0012\n\n\u0006Code11\u0010\u0003\u0012\u000b\n\u0007Code128\u0010\u0004\u0012\n\n\u0006Code39\u0010\u0005\u0012\n\n\u0006Code93\u0010\u0006\u0012\u000b\n\u0007CodeD25\u0010\u0007\u0012\u000b\n\u0007CodeI25\u0010\b\u0012\f\n\bD25_IATA\u0010\t\u0012\t\n\u0005EAN13\u0010\n\u0012\b\n\u0004EAN8\u0010\u000b\u0012\u000b\n\u0007Gs1_128\u0010\f\u0012\u0007\n\u0003MSI\u0010\r\u0012\n\n\u0006Pdf417\u0010\u000e\u0012\b\n\u0004To39\u0010\u000f\u0012\b\n\u0004UpcA\u0010\u0010\u0012\t\n\u0005UpcE0\u0010\u0011\u0012\t\n\u0005UpcE1\u0010\u0012\u001a\u001e\n\tMenuEvent\u0012\u0011\n\tselection\u0018\n \u0001(\u0005\u001a\u000e\n\fTimeoutEvent\u001a\u0016\n\u0014CloseConnectionEvent\u001a\u000b\n\tWaitEvent\u001a\r\n\u000bCancelEventB\u0005\n\u0003req2e\n\bTerminal\u0012Y\n\tSendInput\u0012&.barcoders_networking.SendInputRequest\u001a\".barcoders_networking.DisplayState\"\0B5\n\u0018com.barcoders.networkingB\u0011BarcodersNetProtoP\u0001\u00a2\u0002\u0003BNPb\u0006proto3"
      },
        new Descriptors.FileDescriptor[] {
        });

  private BridatraNetProto() {}

  public static void registerAllExtensions(ExtensionRegistry registry) {
    registerAllExtensions((ExtensionRegistryLite) registry);
  }

  public static void registerAllExtensions(
      ExtensionRegistryLite registry) {
  }

  public static Descriptors.FileDescriptor
      getDescriptor() {
    return descriptor;
  }

  static final Descriptors.Descriptor
    internal_static_bridatra_networking_DisplayState_descriptor =
      getDescriptor().getMessageTypes().get(0);
  static final
    com.google.protobuf.GeneratedMessageV3.FieldAccessorTable
      internal_static_bridatra_networking_DisplayState_fieldAccessorTable;
  static final Descriptors.Descriptor
    internal_static_bridatra_networking_DisplayState_DisplayText_descriptor =
      internal_static_bridatra_networking_DisplayState_descriptor.getNestedTypes().get(0);
  static final
    com.google.protobuf.GeneratedMessageV3.FieldAccessorTable
      internal_static_bridatra_networking_DisplayState_DisplayText_fieldAccessorTable;
  static final Descriptors.Descriptor
    internal_static_bridatra_networking_DisplayState_TerminalInput_descriptor =
      internal_static_bridatra_networking_DisplayState_descriptor.getNestedTypes().get(1);
  static final
    com.google.protobuf.GeneratedMessageV3.FieldAccessorTable
      internal_static_bridatra_networking_DisplayState_TerminalInput_fieldAccessorTable;
  static final Descriptors.Descriptor
    internal_static_bridatra_networking_DisplayState_Menu_descriptor =
      internal_static_bridatra_networking_DisplayState_descriptor.getNestedTypes().get(2);
  static final
    com.google.protobuf.GeneratedMessageV3.FieldAccessorTable
      internal_static_bridatra_networking_DisplayState_Menu_fieldAccessorTable;
  static final Descriptors.Descriptor
    internal_static_bridatra_networking_DisplayState_PasswordChallenge_descriptor =
      internal_static_bridatra_networking_DisplayState_descriptor.getNestedTypes().get(3);
  static final
    com.google.protobuf.GeneratedMessageV3.FieldAccessorTable
      internal_static_bridatra_networking_DisplayState_PasswordChallenge_fieldAccessorTable;
  static final Descriptors.Descriptor
    internal_static_bridatra_networking_DisplayState_SpokenText_descriptor =
      internal_static_bridatra_networking_DisplayState_descriptor.getNestedTypes().get(4);
  static final
    com.google.protobuf.GeneratedMessageV3.FieldAccessorTable
      internal_static_bridatra_networking_DisplayState_SpokenText_fieldAccessorTable;
  static final Descriptors.Descriptor
    internal_static_bridatra_networking_DisplayState_SpokenText_RepeatOptions_descriptor =
      internal_static_bridatra_networking_DisplayState_SpokenText_descriptor.getNestedTypes().get(0);
  static final
    com.google.protobuf.GeneratedMessageV3.FieldAccessorTable
      internal_static_bridatra_networking_DisplayState_SpokenText_RepeatOptions_fieldAccessorTable;
  static final Descriptors.Descriptor
    internal_static_bridatra_networking_DisplayState_ImageRef_descriptor =
      internal_static_bridatra_networking_DisplayState_descriptor.getNestedTypes().get(5);
  static final
    com.google.protobuf.GeneratedMessageV3.FieldAccessorTable
      internal_static_bridatra_networking_DisplayState_ImageRef_fieldAccessorTable;
  static final Descriptors.Descriptor
    internal_static_bridatra_networking_DisplayState_PendingRequest_descriptor =
      internal_static_bridatra_networking_DisplayState_descriptor.getNestedTypes().get(6);
  static final
    com.google.protobuf.GeneratedMessageV3.FieldAccessorTable
      internal_static_bridatra_networking_DisplayState_PendingRequest_fieldAccessorTable;
  static final Descriptors.Descriptor
    internal_static_bridatra_networking_DisplayState_ErrorDisplay_descriptor =
      internal_static_bridatra_networking_DisplayState_descriptor.getNestedTypes().get(7);
  static final
    com.google.protobuf.GeneratedMessageV3.FieldAccessorTable
      internal_static_bridatra_networking_DisplayState_ErrorDisplay_fieldAccessorTable;
  static final Descriptors.Descriptor
    internal_static_bridatra_networking_SendInputRequest_descriptor =
      getDescriptor().getMessageTypes().get(1);
  static final
    com.google.protobuf.GeneratedMessageV3.FieldAccessorTable
      internal_static_bridatra_networking_SendInputRequest_fieldAccessorTable;
  static final Descriptors.Descriptor
    internal_static_bridatra_networking_SendInputRequest_KeyboardEvent_descriptor =
      internal_static_bridatra_networking_SendInputRequest_descriptor.getNestedTypes().get(0);
  static final
    com.google.protobuf.GeneratedMessageV3.FieldAccessorTable
      internal_static_bridatra_networking_SendInputRequest_KeyboardEvent_fieldAccessorTable;
  static final Descriptors.Descriptor
    internal_static_bridatra_networking_SendInputRequest_ScannerEvent_descriptor =
      internal_static_bridatra_networking_SendInputRequest_descriptor.getNestedTypes().get(1);
  static final
    com.google.protobuf.GeneratedMessageV3.FieldAccessorTable
      internal_static_bridatra_networking_SendInputRequest_ScannerEvent_fieldAccessorTable;
  static final Descriptors.Descriptor
    internal_static_bridatra_networking_SendInputRequest_MenuEvent_descriptor =
      internal_static_bridatra_networking_SendInputRequest_descriptor.getNestedTypes().get(2);
  static final
    com.google.protobuf.GeneratedMessageV3.FieldAccessorTable
      internal_static_bridatra_networking_SendInputRequest_MenuEvent_fieldAccessorTable;
  static final Descriptors.Descriptor
    internal_static_bridatra_networking_SendInputRequest_TimeoutEvent_descriptor =
      internal_static_bridatra_networking_SendInputRequest_descriptor.getNestedTypes().get(3);
  static final
    com.google.protobuf.GeneratedMessageV3.FieldAccessorTable
      internal_static_bridatra_networking_SendInputRequest_TimeoutEvent_fieldAccessorTable;
  static final Descriptors.Descriptor
    internal_static_bridatra_networking_SendInputRequest_CloseConnectionEvent_descriptor =
      internal_static_bridatra_networking_SendInputRequest_descriptor.getNestedTypes().get(4);
  static final
    com.google.protobuf.GeneratedMessageV3.FieldAccessorTable
      internal_static_bridatra_networking_SendInputRequest_CloseConnectionEvent_fieldAccessorTable;
  static final Descriptors.Descriptor
    internal_static_bridatra_networking_SendInputRequest_WaitEvent_descriptor =
      internal_static_bridatra_networking_SendInputRequest_descriptor.getNestedTypes().get(5);
  static final
    com.google.protobuf.GeneratedMessageV3.FieldAccessorTable
      internal_static_bridatra_networking_SendInputRequest_WaitEvent_fieldAccessorTable;
  static final Descriptors.Descriptor
    internal_static_bridatra_networking_SendInputRequest_CancelEvent_descriptor =
      internal_static_bridatra_networking_SendInputRequest_descriptor.getNestedTypes().get(6);
  static final
    com.google.protobuf.GeneratedMessageV3.FieldAccessorTable
      internal_static_bridatra_networking_SendInputRequest_CancelEvent_fieldAccessorTable;

  static {
    internal_static_bridatra_networking_DisplayState_fieldAccessorTable =
      new com.google.protobuf.GeneratedMessageV3.FieldAccessorTable(
        internal_static_bridatra_networking_DisplayState_descriptor,
        new java.lang.String[] {
        "Menu", "TermInput", "PasswordChallenge", "Pending", "ErrorDisplay", "Texts", "SpokenTexts",
        "PopupImage", "Sound", "InputCounter", "Inp",
      });
    internal_static_bridatra_networking_DisplayState_DisplayText_fieldAccessorTable =
      new com.google.protobuf.GeneratedMessageV3.FieldAccessorTable(
        internal_static_bridatra_networking_DisplayState_DisplayText_descriptor,
        new java.lang.String[] {
        "Row", "Col", "Text", "ForegroundRGB", "BackgroundRGB",
      });
    internal_static_bridatra_networking_DisplayState_TerminalInput_fieldAccessorTable =
      new com.google.protobuf.GeneratedMessageV3.FieldAccessorTable(
        internal_static_bridatra_networking_DisplayState_TerminalInput_descriptor,
        new java.lang.String[] {
        "AllowScanner", "ClearScanBuffer", "AllowKeyboard", "ImmediatelyTakeFirstChar", "DisallowEmptyInput", "OnlyAllowNumbers", "MaskInput", "ForceCapsLock", "DisallowFunctionKeys", "DisableAutoReturnWhenFull", "DisableEcho", "CursorRow", "CursorCol", "InputWidth", "InputTimeoutMS", "Sound", "InputKeyboard", "DefaultInput", "MaxInputLength",
      });
    internal_static_bridatra_networking_DisplayState_Menu_fieldAccessorTable =
      new com.google.protobuf.GeneratedMessageV3.FieldAccessorTable(
        internal_static_bridatra_networking_DisplayState_Menu_descriptor,
        new java.lang.String[] {
        "Title", "Options", "CancelText", "InputTimeoutMS",
      });
    internal_static_bridatra_networking_DisplayState_PasswordChallenge_fieldAccessorTable =
      new com.google.protobuf.GeneratedMessageV3.FieldAccessorTable(
        internal_static_bridatra_networking_DisplayState_PasswordChallenge_descriptor,
        new java.lang.String[] {
        "Algorithm", "Salt",
      });
    internal_static_bridatra_networking_DisplayState_SpokenText_fieldAccessorTable =
      new com.google.protobuf.GeneratedMessageV3.FieldAccessorTable(
        internal_static_bridatra_networking_DisplayState_SpokenText_descriptor,
        new java.lang.String[] {
        "Text", "RepeatOptions", "Suppress", "Tags",
      });
    internal_static_bridatra_networking_DisplayState_SpokenText_RepeatOptions_fieldAccessorTable =
      new com.google.protobuf.GeneratedMessageV3.FieldAccessorTable(
        internal_static_bridatra_networking_DisplayState_SpokenText_RepeatOptions_descriptor,
        new java.lang.String[] {
        "NRepeats", "PauseMS",
      });
    internal_static_bridatra_networking_DisplayState_ImageRef_fieldAccessorTable =
      new com.google.protobuf.GeneratedMessageV3.FieldAccessorTable(
        internal_static_bridatra_networking_DisplayState_ImageRef_descriptor,
        new java.lang.String[] {
        "Url",
      });
    internal_static_bridatra_networking_DisplayState_PendingRequest_fieldAccessorTable =
      new com.google.protobuf.GeneratedMessageV3.FieldAccessorTable(
        internal_static_bridatra_networking_DisplayState_PendingRequest_descriptor,
        new java.lang.String[] {
        });
    internal_static_bridatra_networking_DisplayState_ErrorDisplay_fieldAccessorTable =
      new com.google.protobuf.GeneratedMessageV3.FieldAccessorTable(
        internal_static_bridatra_networking_DisplayState_ErrorDisplay_descriptor,
        new java.lang.String[] {
        "TimeoutSec", "Texts",
      });
    internal_static_bridatra_networking_SendInputRequest_fieldAccessorTable =
      new com.google.protobuf.GeneratedMessageV3.FieldAccessorTable(
        internal_static_bridatra_networking_SendInputRequest_descriptor,
        new java.lang.String[] {
        "SessionID", "ScreenWidthChars", "ScreenHeightChars", "InputCounter", "Timeout", "Close", "Keyboard", "Scanner", "Menu", "Wait", "Cancel", "Req",
      });
    internal_static_bridatra_networking_SendInputRequest_KeyboardEvent_fieldAccessorTable =
      new com.google.protobuf.GeneratedMessageV3.FieldAccessorTable(
        internal_static_bridatra_networking_SendInputRequest_KeyboardEvent_descriptor,
        new java.lang.String[] {
        "Data", "KeyCode", "Input",
      });
    internal_static_bridatra_networking_SendInputRequest_ScannerEvent_fieldAccessorTable =
      new com.google.protobuf.GeneratedMessageV3.FieldAccessorTable(
        internal_static_bridatra_networking_SendInputRequest_ScannerEvent_descriptor,
        new java.lang.String[] {
        "Data", "BarcodeType",
      });
    internal_static_bridatra_networking_SendInputRequest_MenuEvent_fieldAccessorTable =
      new com.google.protobuf.GeneratedMessageV3.FieldAccessorTable(
        internal_static_bridatra_networking_SendInputRequest_MenuEvent_descriptor,
        new java.lang.String[] {
        "Selection",
      });
    internal_static_bridatra_networking_SendInputRequest_TimeoutEvent_fieldAccessorTable =
      new com.google.protobuf.GeneratedMessageV3.FieldAccessorTable(
        internal_static_bridatra_networking_SendInputRequest_TimeoutEvent_descriptor,
        new java.lang.String[] {
        });
    internal_static_bridatra_networking_SendInputRequest_CloseConnectionEvent_fieldAccessorTable =
      new com.google.protobuf.GeneratedMessageV3.FieldAccessorTable(
        internal_static_bridatra_networking_SendInputRequest_CloseConnectionEvent_descriptor,
        new java.lang.String[] {
        });
    internal_static_bridatra_networking_SendInputRequest_WaitEvent_fieldAccessorTable =
      new com.google.protobuf.GeneratedMessageV3.FieldAccessorTable(
        internal_static_bridatra_networking_SendInputRequest_WaitEvent_descriptor,
        new java.lang.String[] {
        });
    internal_static_bridatra_networking_SendInputRequest_CancelEvent_fieldAccessorTable =
      new com.google.protobuf.GeneratedMessageV3.FieldAccessorTable(
        internal_static_bridatra_networking_SendInputRequest_CancelEvent_descriptor,
        new java.lang.String[] {
        });
  }
}
