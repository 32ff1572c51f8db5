/*
 * Read-only accessor contract, under the protobuf OrBuilder convention, shared by the DisplayState
 * message and its builder so callers can inspect either one. It exposes an input counter, repeated
 * display-text and spoken-text lists, optional sub-messages tested with the has-methods, a sound
 * enum, and the InpCase selector.
 */
package com.bridatra.networking;

import com.google.protobuf.MessageOrBuilder;

public interface DisplayStateOrBuilder extends
    MessageOrBuilder {

  int getInputCounter();

  java.util.List<DisplayState.DisplayText>
      getTextsList();
  /**
   * Indexed getters like this one expect an index from 0 to getTextsCount() minus one.
   */
  DisplayState.DisplayText getTexts(int index);
  int getTextsCount();
  java.util.List<? extends DisplayState.DisplayTextOrBuilder>
      getTextsOrBuilderList();
  DisplayState.DisplayTextOrBuilder getTextsOrBuilder(
      int index);

  boolean hasTermInput();
  DisplayState.TerminalInput getTermInput();
  DisplayState.TerminalInputOrBuilder getTermInputOrBuilder();

  boolean hasMenu();
  DisplayState.Menu getMenu();
  DisplayState.MenuOrBuilder getMenuOrBuilder();

  boolean hasErrorDisplay();
  DisplayState.ErrorDisplay getErrorDisplay();
  DisplayState.ErrorDisplayOrBuilder getErrorDisplayOrBuilder();

  boolean hasPopupImage();
  DisplayState.ImageRef getPopupImage();
  DisplayState.ImageRefOrBuilder getPopupImageOrBuilder();

  boolean hasPending();
  DisplayState.PendingRequest getPending();
  DisplayState.PendingRequestOrBuilder getPendingOrBuilder();

  boolean hasPasswordChallenge();
  DisplayState.PasswordChallenge getPasswordChallenge();
  DisplayState.PasswordChallengeOrBuilder getPasswordChallengeOrBuilder();

  /**
   * The raw number is still available here when getSound cannot map it to a known constant.
   */
  int getSoundValue();
  DisplayState.Sound getSound();

  java.util.List<DisplayState.SpokenText>
      getSpokenTextsList();
  DisplayState.SpokenText getSpokenTexts(int index);
  int getSpokenTextsCount();
  java.util.List<? extends DisplayState.SpokenTextOrBuilder>
      getSpokenTextsOrBuilderList();
  DisplayState.SpokenTextOrBuilder getSpokenTextsOrBuilder(
      int index);

  /**
   * Reports which field of the inp oneof, if any, is currently set.
   */
  public DisplayState.InpCase getInpCase();
}
