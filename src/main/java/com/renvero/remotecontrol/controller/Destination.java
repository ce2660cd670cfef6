/*
 * An immutable holder that pairs a ControllerPhase with a label, an icon and a no-argument action.
 * It only stores these and returns them.
 */
package com.renvero.remotecontrol.controller;

import androidx.compose.ui.graphics.vector.ImageVector;
import kotlin.jvm.functions.Function0;

public final class Destination {
   private final ControllerPhase phase;
   private final String label;
   private final ImageVector icon;
   /**
    * It is a raw Function0, and this class never invokes it. Running it, and using its result, is
    * left to whoever calls getOpen().
    */
   private final Function0 open;

   public Destination(ControllerPhase phase, String label, ImageVector icon, Function0 open) {
      this.phase = phase;
      this.label = label;
      this.icon = icon;
      this.open = open;
   }

   public final ImageVector getIcon() {
      return this.icon;
   }

   public final String getLabel() {
      return this.label;
   }

   public final Function0 getOpen() {
      return this.open;
   }

   public final ControllerPhase getPhase() {
      return this.phase;
   }
}
