package com.renvero.remotecontrol.controller;

import unnamed.EntryList;
import unnamed.EntryLists;

public enum ControllerPhase {
   HostId,
   Devices,
   Profile,
   Connecting,
   Connected;

   /**
    * Built once. Entries follow declaration order, so reordering the constants reorders this list.
    */
   private static final EntryList $ENTRIES = EntryLists.of(values());

   public static EntryList getEntries() {
      return $ENTRIES;
   }
}
