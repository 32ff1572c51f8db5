/*
 * Read-only accessor contract, under the protobuf OrBuilder convention, for a SendInputRequest
 * message or its builder. It covers a session ID, an input counter, the screen size in characters,
 * and optional event sub-messages tested with the has-methods, with getReqCase reporting which
 * member of the req oneof is set.
 */
package com.bridatra.networking;

import com.google.protobuf.MessageOrBuilder;

public interface SendInputRequestOrBuilder extends
    MessageOrBuilder {

  /**
   * getSessionIDBytes returns the same string field as UTF-8 bytes.
   */
  String getSessionID();
  com.google.protobuf.ByteString
      getSessionIDBytes();

  int getInputCounter();

  int getScreenWidthChars();

  int getScreenHeightChars();

  boolean hasKeyboard();
  SendInputRequest.KeyboardEvent getKeyboard();
  SendInputRequest.KeyboardEventOrBuilder getKeyboardOrBuilder();

  boolean hasMenu();
  SendInputRequest.MenuEvent getMenu();
  SendInputRequest.MenuEventOrBuilder getMenuOrBuilder();

  boolean hasScanner();
  SendInputRequest.ScannerEvent getScanner();
  SendInputRequest.ScannerEventOrBuilder getScannerOrBuilder();

  boolean hasCancel();
  SendInputRequest.CancelEvent getCancel();
  SendInputRequest.CancelEventOrBuilder getCancelOrBuilder();

  boolean hasClose();
  SendInputRequest.CloseConnectionEvent getClose();
  SendInputRequest.CloseConnectionEventOrBuilder getCloseOrBuilder();

  boolean hasWait();
  SendInputRequest.WaitEvent getWait();
  SendInputRequest.WaitEventOrBuilder getWaitOrBuilder();

  boolean hasTimeout();
  SendInputRequest.TimeoutEvent getTimeout();
  SendInputRequest.TimeoutEventOrBuilder getTimeoutOrBuilder();

  public SendInputRequest.ReqCase getReqCase();
}
