/*
 * Five phases in a fixed order. $ENTRIES is built once from values(), so getEntries returns one
 * shared list in declaration order.
 */
package com.renvero.remotecontrol.controller;

import kotlin.enums.EnumEntries;
import kotlin.enums.EnumEntriesKt;

public enum ControllerPhase {
   HostId,
   Devices,
   Profile,
   Connecting,
   Connected;

   private static final EnumEntries $ENTRIES = EnumEntriesKt.enumEntries(values());

   public static EnumEntries getEntries() {
      return $ENTRIES;
   }
}
