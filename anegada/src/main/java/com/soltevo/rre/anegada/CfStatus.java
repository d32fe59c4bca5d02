/*
 * Turns a cluster-status response into a state, an enabled flag, an interconnect flag and an
 * optional takeover-failure reason. The nested CfState enum maps either a constant name or its
 * spaced response text to a constant. It also groups the constants into takeover and transition
 * sets that Filer queries. The constructor reads is-enabled first, parses the state element only
 * when the cluster is enabled, and reads a reason only for TAKEOVER_FAILED.
 */
package com.soltevo.rre.anegada;

import com.soltevo.rre.zapisdk.NaElem;

import java.util.EnumSet;

/**
 * Stores the status of the cluster for a filer.
 */
public class CfStatus {

   public enum CfState {
      CONNECTED(),
      DISABLED(),
      TAKEOVER_SCHEDULED("TAKEOVER SCHEDULED"),
      TAKEOVER_STARTED("TAKEOVER STARTED"),
      TAKEOVER(),
      TAKEN_OVER("TAKEN OVER"),
      GIVEBACK_STARTED("GIVEBACK STARTED"),
      ERROR(),
      WAITING(),
      TAKEOVER_FAILED("TAKEOVER FAILED");

      /**
       * States in which a takeover or giveback is still under way; Filer.invoke sends no API-error
       * event while the state is in this set.
       */
      private static final EnumSet<CfState> TRANSITION_STATES = 
                     EnumSet.of(TAKEOVER_STARTED, TAKEOVER_SCHEDULED,
                                GIVEBACK_STARTED, WAITING);
      /**
       * States that make Filer.inTakeover latch to true; CONNECTED, DISABLED, ERROR and WAITING
       * are not in this set.
       */
      private static final EnumSet<CfState> TAKEOVER_STATES = 
                     EnumSet.of(TAKEOVER_SCHEDULED, TAKEOVER_STARTED, TAKEOVER, TAKEN_OVER, 
                                GIVEBACK_STARTED, TAKEOVER_FAILED);
      /**
       * Response text for constants whose form on the wire contains a space; it is null for
       * constants that match their name exactly.
       */
      private String text = null;

      private CfState() { }

      private CfState(String text) {
         this.text = text;
      }

      /**
       * Tries the exact constant name first, then the spaced text, e.g. "TAKEN OVER" fails valueOf
       * and then matches TAKEN_OVER through its text. Null or unmatched input throws
       * IllegalArgumentException.
       */
      public static CfState parseCfStatus(String value) {
         if (value != null) {
            try {
               return valueOf(value);
            } catch (IllegalArgumentException ex) {
               for (CfState status : values()) {
                  if (value.equals(status.text)) {
                     return status;
                  }
               }
            }
         }
         throw new IllegalArgumentException("Unknown cf-stats value: " + value);
      }

      public boolean inTakeover() {
         return TAKEOVER_STATES.contains(this);
      }
      public boolean inTransition() {
         return TRANSITION_STATES.contains(this);
      }
   }

   private CfState state;
   private String reason;
   private boolean enabled;
   private boolean icUp;
   
   public CfStatus(NaElem response) {
      enabled = ZapiUtil.getBoolean(response, "is-enabled");
      icUp = ZapiUtil.getBoolean(response, "is-interconnect-up");
      // When the cluster is disabled the state element is never read, and the state is forced to
      // DISABLED.
      if (enabled) {
         state = CfState.parseCfStatus(response.getChildContent("state"));
         // reason stays null in every other state, and toString relies on that to leave off the
         // suffix.
         if (state == CfState.TAKEOVER_FAILED) {
            reason = response.getChildContent("takeover-failure-reason");
         }
      } else {
         state = CfState.DISABLED;
      }
   }

   public CfState getState() {
      return state;
   }
   public String getReason() {
      return reason;
   }
   public boolean isInterconnectUp() {
      return icUp;
   }
   public boolean isEnabled() {
      return enabled;
   }
   @Override
   public String toString() {
      return state + ", Enabled: " + enabled + ", IC: " + icUp
             + (reason != null ? ": " + reason : "");
   }
}
