package com.renvero.remotecontrol.controller;

import unnamed.IconImage;
import unnamed.NoArgLambda;

/**
 * Pairs a phase with its label, its icon and the action that opens it. All four are fixed at
 * construction.
 */
final class Destination {
   private final ControllerPhase phase;
   private final String label;
   private final IconImage icon;
   private final NoArgLambda open;

   public Destination(ControllerPhase phase, String label, IconImage icon, NoArgLambda open) {
      this.phase = phase;
      this.label = label;
      this.icon = icon;
      this.open = open;
   }

   public final IconImage getIcon() {
      return this.icon;
   }

   public final String getLabel() {
      return this.label;
   }

   public final NoArgLambda getOpen() {
      return this.open;
   }

   public final ControllerPhase getPhase() {
      return this.phase;
   }
}
