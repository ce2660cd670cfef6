/*
 * Holds one shared composable per text label used on the home screens, built once when the class
 * loads, and the getters return that same object on every call. Labels that take only a composer
 * are wrapped in ComposableLambdaImpl. Button contents take a RowScope first and are kept as bare
 * method references. Every content method follows one pattern: it checks its change flags, then
 * either calls HomeScreensKt.label with a fixed string or skips the group.
 */
package com.renvero.remotecontrol.controller;

import androidx.compose.foundation.layout.RowScope;
import androidx.compose.runtime.Composer;
import androidx.compose.runtime.internal.ComposableLambdaImpl;
import kotlin.Unit;
import kotlin.jvm.functions.Function2;
import kotlin.jvm.functions.Function3;

public final class ComposableSingletons$HomeScreensKt {
   /**
    * All the fields are static, so INSTANCE carries no state of its own. It only exists so the
    * instance getters can be reached.
    */
   public static final ComposableSingletons$HomeScreensKt INSTANCE = new ComposableSingletons$HomeScreensKt();
   /**
    * The third argument is the content method. The boolean and the integer are passed to
    * ComposableLambdaImpl as given, and the integer differs for every label. The row-scope labels
    * are the content methods themselves: Kotlin casts them to a three-argument composable type.
    */
   private static Function2 emailLabel = new ComposableLambdaImpl(-483771915, false, (Function2<Composer, Integer, Unit>) ComposableSingletons$HomeScreensKt::emailLabelContent);
   /**
    * This renders the same "Password" text as passwordInputLabel but is a separate object, and
    * each has its own getter.
    */
   private static Function2 passwordLabel = new ComposableLambdaImpl(-596912994, false, (Function2<Composer, Integer, Unit>) ComposableSingletons$HomeScreensKt::passwordLabelContent);
   /**
    * It has no ComposableLambdaImpl wrapper, so no key is attached. Callers invoke it with a
    * RowScope, a composer and flags.
    */
   private static Function3 signInLabel = (Function3<RowScope, Composer, Integer, Unit>) ComposableSingletons$HomeScreensKt::signInLabelContent;
   private static Function2 hostIdLabel = new ComposableLambdaImpl(-1440684555, false, (Function2<Composer, Integer, Unit>) ComposableSingletons$HomeScreensKt::hostIdLabelContent);
   private static Function2 passwordInputLabel = new ComposableLambdaImpl(1499888222, false, (Function2<Composer, Integer, Unit>) ComposableSingletons$HomeScreensKt::passwordInputLabelContent);
   private static Function2 nameLabel = new ComposableLambdaImpl(514188218, false, (Function2<Composer, Integer, Unit>) ComposableSingletons$HomeScreensKt::nameLabelContent);
   private static Function3 connectLabel = (Function3<RowScope, Composer, Integer, Unit>) ComposableSingletons$HomeScreensKt::connectLabelContent;
   private static Function3 refreshLabel = (Function3<RowScope, Composer, Integer, Unit>) ComposableSingletons$HomeScreensKt::refreshLabelContent;
   /**
    * currentPasswordLabel, newPasswordLabel and newPasswordAgainLabel are three distinct wrappers,
    * one for each password-change field.
    */
   private static Function2 currentPasswordLabel = new ComposableLambdaImpl(1112737215, false, (Function2<Composer, Integer, Unit>) ComposableSingletons$HomeScreensKt::currentPasswordLabelContent);
   private static Function2 newPasswordLabel = new ComposableLambdaImpl(2076180086, false, (Function2<Composer, Integer, Unit>) ComposableSingletons$HomeScreensKt::newPasswordLabelContent);
   private static Function2 newPasswordAgainLabel = new ComposableLambdaImpl(2085950647, false, (Function2<Composer, Integer, Unit>) ComposableSingletons$HomeScreensKt::newPasswordAgainLabelContent);
   /**
    * Like the other three-argument labels, this is a plain method reference that is built once and
    * then shared.
    */
   private static Function3 changePasswordLabel = (Function3<RowScope, Composer, Integer, Unit>) ComposableSingletons$HomeScreensKt::changePasswordLabelContent;
   private static Function3 signOutLabel = (Function3<RowScope, Composer, Integer, Unit>) ComposableSingletons$HomeScreensKt::signOutLabelContent;

   /**
    * It returns Unit.INSTANCE rather than void so the method reference fits Function2<Composer,
    * Integer, Unit>.
    */
   private static final Unit emailLabelContent(Composer $composer, int $changed) {
      Composer composer = $composer;
      // The first operand is false only when bits 0 and 1 of $changed equal 2: $changed 2 gives
      // false, while 0, 1 and 3 give true. When it is false and the composer is skipping, the else
      // branch skips the group instead of emitting the text.
      if (($changed & 3) != 2 || !composer.getSkipping()) {
         // Every label here passes the same change flags 6. Only the string differs, so a new
         // label can copy this call with its own text.
         HomeScreensKt.label("Email", composer, 6);
      } else {
         composer.skipToGroupEnd();
      }

      return Unit.INSTANCE;
   }

   private static final Unit passwordLabelContent(Composer $composer, int $changed) {
      Composer composer = $composer;
      if (($changed & 3) != 2 || !composer.getSkipping()) {
         HomeScreensKt.label("Password", composer, 6);
      } else {
         composer.skipToGroupEnd();
      }

      return Unit.INSTANCE;
   }

   /**
    * The RowScope parameter is never read. It is there only so the method lines up with a
    * Function3 that takes the scope first.
    */
   private static final Unit signInLabelContent(RowScope $this$Button, Composer $composer, int $changed) {
      Composer composer = $composer;
      // Mask 17 tests bits 0 and 4, and the first operand is false only when bit 4 is set and bit
      // 0 is clear. A $changed of 16 or 18 gives false, while 0 and 17 give true. Only when it is
      // false can a skipping composer skip.
      if (($changed & 17) != 16 || !composer.getSkipping()) {
         HomeScreensKt.label("Sign in", composer, 6);
      } else {
         composer.skipToGroupEnd();
      }

      return Unit.INSTANCE;
   }

   private static final Unit hostIdLabelContent(Composer $composer, int $changed) {
      Composer composer = $composer;
      if (($changed & 3) != 2 || !composer.getSkipping()) {
         HomeScreensKt.label("Host ID", composer, 6);
      } else {
         composer.skipToGroupEnd();
      }

      return Unit.INSTANCE;
   }

   private static final Unit passwordInputLabelContent(Composer $composer, int $changed) {
      Composer composer = $composer;
      if (($changed & 3) != 2 || !composer.getSkipping()) {
         HomeScreensKt.label("Password", composer, 6);
      } else {
         composer.skipToGroupEnd();
      }

      return Unit.INSTANCE;
   }

   private static final Unit nameLabelContent(Composer $composer, int $changed) {
      Composer composer = $composer;
      if (($changed & 3) != 2 || !composer.getSkipping()) {
         // This renders the field label with the "(optional)" text included. Nothing else here
         // marks the field as optional.
         HomeScreensKt.label("Name (optional)", composer, 6);
      } else {
         composer.skipToGroupEnd();
      }

      return Unit.INSTANCE;
   }

   private static final Unit connectLabelContent(RowScope $this$Button, Composer $composer, int $changed) {
      Composer composer = $composer;
      // It uses the same 17/16 test as signInLabelContent, because it is a three-argument content
      // method.
      if (($changed & 17) != 16 || !composer.getSkipping()) {
         HomeScreensKt.label("Connect", composer, 6);
      } else {
         composer.skipToGroupEnd();
      }

      return Unit.INSTANCE;
   }

   /**
    * The receiver parameter is named after TextButton here, but the body is the same as the other
    * three-argument labels.
    */
   private static final Unit refreshLabelContent(RowScope $this$TextButton, Composer $composer, int $changed) {
      Composer composer = $composer;
      if (($changed & 17) != 16 || !composer.getSkipping()) {
         HomeScreensKt.label("Refresh", composer, 6);
      } else {
         composer.skipToGroupEnd();
      }

      return Unit.INSTANCE;
   }

   private static final Unit currentPasswordLabelContent(Composer $composer, int $changed) {
      Composer composer = $composer;
      if (($changed & 3) != 2 || !composer.getSkipping()) {
         HomeScreensKt.label("Current password", composer, 6);
      } else {
         composer.skipToGroupEnd();
      }

      return Unit.INSTANCE;
   }

   private static final Unit newPasswordLabelContent(Composer $composer, int $changed) {
      Composer composer = $composer;
      if (($changed & 3) != 2 || !composer.getSkipping()) {
         HomeScreensKt.label("New password", composer, 6);
      } else {
         composer.skipToGroupEnd();
      }

      return Unit.INSTANCE;
   }

   private static final Unit newPasswordAgainLabelContent(Composer $composer, int $changed) {
      Composer composer = $composer;
      if (($changed & 3) != 2 || !composer.getSkipping()) {
         HomeScreensKt.label("New password again", composer, 6);
      } else {
         composer.skipToGroupEnd();
      }

      return Unit.INSTANCE;
   }

   /**
    * Only the string differs from connectLabelContent. The mask, the flags 6 and the skip branch
    * are all the same.
    */
   private static final Unit changePasswordLabelContent(RowScope $this$Button, Composer $composer, int $changed) {
      Composer composer = $composer;
      if (($changed & 17) != 16 || !composer.getSkipping()) {
         HomeScreensKt.label("Change password", composer, 6);
      } else {
         composer.skipToGroupEnd();
      }

      return Unit.INSTANCE;
   }

   /**
    * This is the last of the five three-argument labels. Its receiver is named after IconButton
    * and it is also never read.
    */
   private static final Unit signOutLabelContent(RowScope $this$IconButton, Composer $composer, int $changed) {
      Composer composer = $composer;
      if (($changed & 17) != 16 || !composer.getSkipping()) {
         HomeScreensKt.label("Sign out", composer, 6);
      } else {
         composer.skipToGroupEnd();
      }

      return Unit.INSTANCE;
   }

   /**
    * Each getter returns the stored field without building anything, so repeated compositions get
    * one identical object.
    */
   public final Function3 getChangePasswordLambda() {
      return changePasswordLabel;
   }

   public final Function2 getCurrentPasswordLambda() {
      return currentPasswordLabel;
   }

   public final Function3 getSignOutLambda() {
      return signOutLabel;
   }

   /**
    * The getters are not in field order. Their return type tells you which kind a label is:
    * Function2 for plain labels and Function3 for button contents.
    */
   public final Function2 getEmailLambda() {
      return emailLabel;
   }

   public final Function2 getNewPasswordAgainLambda() {
      return newPasswordAgainLabel;
   }

   public final Function2 getNewPasswordLambda() {
      return newPasswordLabel;
   }

   public final Function2 getNameLambda() {
      return nameLabel;
   }

   public final Function3 getRefreshLambda() {
      return refreshLabel;
   }

   /**
    * This one returns the "Password" label from passwordLabel. getPasswordInputLambda returns the
    * other one, with the same text.
    */
   public final Function2 getPasswordLambda() {
      return passwordLabel;
   }

   public final Function3 getConnectLambda() {
      return connectLabel;
   }

   public final Function3 getSignInLambda() {
      return signInLabel;
   }

   public final Function2 getHostIdLambda() {
      return hostIdLabel;
   }

   public final Function2 getPasswordInputLambda() {
      return passwordInputLabel;
   }
}
