package com.renvero.remotecontrol.controller;

import unnamed.ComposableLambdaHolder;
import unnamed.RowContentScope;
import unnamed.TextComposable;
import unnamed.ThreeArgLambda;
import unnamed.TwoArgLambda;
import unnamed.UiComposer;
import unnamed.UiComposerImpl;
import unnamed.UnitValue;

/**
 * Holds one shared instance of every home-screen label, created at class load. The two-argument
 * holders take a composer and change flags. The three-argument ones also take the row scope of the
 * button they label.
 */
public final class ComposableSingletons$HomeScreensKt {
   public static final ComposableSingletons$HomeScreensKt INSTANCE = new ComposableSingletons$HomeScreensKt();
   /**
    * The third argument is the content method. The boolean and the integer are passed to
    * ComposableLambdaHolder as given, and the integer differs for every label.
    */
   private static TwoArgLambda emailLabel = new ComposableLambdaHolder(-483771915, false, ComposableSingletons$HomeScreensKt::emailLabelContent);
   private static TwoArgLambda passwordLabel = new ComposableLambdaHolder(-596912994, false, ComposableSingletons$HomeScreensKt::passwordLabelContent);
   private static ThreeArgLambda signInLabel = new ComposableLambdaHolder(413418207, false, ComposableSingletons$HomeScreensKt::signInLabelContent);
   private static TwoArgLambda hostIdLabel = new ComposableLambdaHolder(-1440684555, false, ComposableSingletons$HomeScreensKt::hostIdLabelContent);
   private static TwoArgLambda passwordInputLabel = new ComposableLambdaHolder(1499888222, false, ComposableSingletons$HomeScreensKt::passwordInputLabelContent);
   private static TwoArgLambda nameLabel = new ComposableLambdaHolder(514188218, false, ComposableSingletons$HomeScreensKt::nameLabelContent);
   private static ThreeArgLambda connectLabel = new ComposableLambdaHolder(1765563487, false, ComposableSingletons$HomeScreensKt::connectLabelContent);
   private static ThreeArgLambda refreshLabel = new ComposableLambdaHolder(-722017908, false, ComposableSingletons$HomeScreensKt::refreshLabelContent);
   private static TwoArgLambda currentPasswordLabel = new ComposableLambdaHolder(1112737215, false, ComposableSingletons$HomeScreensKt::currentPasswordLabelContent);
   private static TwoArgLambda newPasswordLabel = new ComposableLambdaHolder(2076180086, false, ComposableSingletons$HomeScreensKt::newPasswordLabelContent);
   private static TwoArgLambda newPasswordAgainLabel = new ComposableLambdaHolder(2085950647, false, ComposableSingletons$HomeScreensKt::newPasswordAgainLabelContent);
   private static ThreeArgLambda changePasswordLabel = new ComposableLambdaHolder(1722178709, false, ComposableSingletons$HomeScreensKt::changePasswordLabelContent);
   private static ThreeArgLambda signOutLabel = new ComposableLambdaHolder(-805599465, false, ComposableSingletons$HomeScreensKt::signOutLabelContent);

   private static final UnitValue emailLabelContent(UiComposer $composer, int $changed) {
      UiComposerImpl composer = (UiComposerImpl) $composer;
      // The second test is false only when bits 0 and 1 of $changed equal 2: $changed 2 gives
      // false, while 0, 1 and 3 give true. When shouldRun returns false, the else branch skips the
      // group instead of emitting the text.
      if (composer.shouldRun($changed & 1, ($changed & 3) != 2)) {
         // Every label here passes the same default arguments and the same 6 and 262142. Only the
         // string differs, so a new label can copy this call with its own text.
         TextComposable.text("Email", null, 0L, 0L, null, 0L, 0L, 0, false, 0, 0, null, composer, 6, 262142);
      } else {
         composer.skipGroup();
      }

      return UnitValue.INSTANCE;
   }

   private static final UnitValue passwordLabelContent(UiComposer $composer, int $changed) {
      UiComposerImpl composer = (UiComposerImpl) $composer;
      if (composer.shouldRun($changed & 1, ($changed & 3) != 2)) {
         TextComposable.text("Password", null, 0L, 0L, null, 0L, 0L, 0, false, 0, 0, null, composer, 6, 262142);
      } else {
         composer.skipGroup();
      }

      return UnitValue.INSTANCE;
   }

   private static final UnitValue signInLabelContent(RowContentScope $this$Button, UiComposer $composer, int $changed) {
      UiComposerImpl composer = (UiComposerImpl) $composer;
      // Button content uses mask 17, bits 0 and 4: $changed 16 gives false, while 0, 1 and 17 give
      // true. The scope parameter does not enter the test.
      if (composer.shouldRun($changed & 1, ($changed & 17) != 16)) {
         TextComposable.text("Sign in", null, 0L, 0L, null, 0L, 0L, 0, false, 0, 0, null, composer, 6, 262142);
      } else {
         composer.skipGroup();
      }

      return UnitValue.INSTANCE;
   }

   private static final UnitValue hostIdLabelContent(UiComposer $composer, int $changed) {
      UiComposerImpl composer = (UiComposerImpl) $composer;
      if (composer.shouldRun($changed & 1, ($changed & 3) != 2)) {
         TextComposable.text("Host ID", null, 0L, 0L, null, 0L, 0L, 0, false, 0, 0, null, composer, 6, 262142);
      } else {
         composer.skipGroup();
      }

      return UnitValue.INSTANCE;
   }

   /**
    * Renders the same "Password" text as passwordLabelContent but has its own holder, reached
    * through getPasswordInputLambda, so the two fields can change independently.
    */
   private static final UnitValue passwordInputLabelContent(UiComposer $composer, int $changed) {
      UiComposerImpl composer = (UiComposerImpl) $composer;
      if (composer.shouldRun($changed & 1, ($changed & 3) != 2)) {
         TextComposable.text("Password", null, 0L, 0L, null, 0L, 0L, 0, false, 0, 0, null, composer, 6, 262142);
      } else {
         composer.skipGroup();
      }

      return UnitValue.INSTANCE;
   }

   private static final UnitValue nameLabelContent(UiComposer $composer, int $changed) {
      UiComposerImpl composer = (UiComposerImpl) $composer;
      if (composer.shouldRun($changed & 1, ($changed & 3) != 2)) {
         TextComposable.text("Name (optional)", null, 0L, 0L, null, 0L, 0L, 0, false, 0, 0, null, composer, 6, 262142);
      } else {
         composer.skipGroup();
      }

      return UnitValue.INSTANCE;
   }

   private static final UnitValue connectLabelContent(RowContentScope $this$Button, UiComposer $composer, int $changed) {
      UiComposerImpl composer = (UiComposerImpl) $composer;
      if (composer.shouldRun($changed & 1, ($changed & 17) != 16)) {
         TextComposable.text("Connect", null, 0L, 0L, null, 0L, 0L, 0, false, 0, 0, null, composer, 6, 262142);
      } else {
         composer.skipGroup();
      }

      return UnitValue.INSTANCE;
   }

   /**
    * Same mask 17 as the other button labels. Here the receiver is the text button's row scope.
    */
   private static final UnitValue refreshLabelContent(RowContentScope $this$TextButton, UiComposer $composer, int $changed) {
      UiComposerImpl composer = (UiComposerImpl) $composer;
      if (composer.shouldRun($changed & 1, ($changed & 17) != 16)) {
         TextComposable.text("Refresh", null, 0L, 0L, null, 0L, 0L, 0, false, 0, 0, null, composer, 6, 262142);
      } else {
         composer.skipGroup();
      }

      return UnitValue.INSTANCE;
   }

   private static final UnitValue currentPasswordLabelContent(UiComposer $composer, int $changed) {
      UiComposerImpl composer = (UiComposerImpl) $composer;
      if (composer.shouldRun($changed & 1, ($changed & 3) != 2)) {
         TextComposable.text("Current password", null, 0L, 0L, null, 0L, 0L, 0, false, 0, 0, null, composer, 6, 262142);
      } else {
         composer.skipGroup();
      }

      return UnitValue.INSTANCE;
   }

   private static final UnitValue newPasswordLabelContent(UiComposer $composer, int $changed) {
      UiComposerImpl composer = (UiComposerImpl) $composer;
      if (composer.shouldRun($changed & 1, ($changed & 3) != 2)) {
         TextComposable.text("New password", null, 0L, 0L, null, 0L, 0L, 0, false, 0, 0, null, composer, 6, 262142);
      } else {
         composer.skipGroup();
      }

      return UnitValue.INSTANCE;
   }

   private static final UnitValue newPasswordAgainLabelContent(UiComposer $composer, int $changed) {
      UiComposerImpl composer = (UiComposerImpl) $composer;
      if (composer.shouldRun($changed & 1, ($changed & 3) != 2)) {
         TextComposable.text("New password again", null, 0L, 0L, null, 0L, 0L, 0, false, 0, 0, null, composer, 6, 262142);
      } else {
         composer.skipGroup();
      }

      return UnitValue.INSTANCE;
   }

   private static final UnitValue changePasswordLabelContent(RowContentScope $this$Button, UiComposer $composer, int $changed) {
      UiComposerImpl composer = (UiComposerImpl) $composer;
      if (composer.shouldRun($changed & 1, ($changed & 17) != 16)) {
         TextComposable.text("Change password", null, 0L, 0L, null, 0L, 0L, 0, false, 0, 0, null, composer, 6, 262142);
      } else {
         composer.skipGroup();
      }

      return UnitValue.INSTANCE;
   }

   private static final UnitValue signOutLabelContent(RowContentScope $this$IconButton, UiComposer $composer, int $changed) {
      UiComposerImpl composer = (UiComposerImpl) $composer;
      if (composer.shouldRun($changed & 1, ($changed & 17) != 16)) {
         TextComposable.text("Sign out", null, 0L, 0L, null, 0L, 0L, 0, false, 0, 0, null, composer, 6, 262142);
      } else {
         composer.skipGroup();
      }

      return UnitValue.INSTANCE;
   }

   /**
    * The getters hand back the static holders, so every caller shares one instance per label.
    * Getter order does not follow field order.
    */
   public final ThreeArgLambda getChangePasswordLambda() {
      return changePasswordLabel;
   }

   public final TwoArgLambda getCurrentPasswordLambda() {
      return currentPasswordLabel;
   }

   public final ThreeArgLambda getSignOutLambda() {
      return signOutLabel;
   }

   public final TwoArgLambda getEmailLambda() {
      return emailLabel;
   }

   public final TwoArgLambda getNewPasswordAgainLambda() {
      return newPasswordAgainLabel;
   }

   public final TwoArgLambda getNewPasswordLambda() {
      return newPasswordLabel;
   }

   public final TwoArgLambda getNameLambda() {
      return nameLabel;
   }

   public final ThreeArgLambda getRefreshLambda() {
      return refreshLabel;
   }

   public final TwoArgLambda getPasswordLambda() {
      return passwordLabel;
   }

   public final ThreeArgLambda getConnectLambda() {
      return connectLabel;
   }

   public final ThreeArgLambda getSignInLambda() {
      return signInLabel;
   }

   public final TwoArgLambda getHostIdLambda() {
      return hostIdLabel;
   }

   public final TwoArgLambda getPasswordInputLambda() {
      return passwordInputLabel;
   }
}
