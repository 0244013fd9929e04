/*
 * Holds speed-negotiation settings as two maps: one from a String key to a list of Filter entries,
 * the other from a String key to a Configuration carrying start and target TX/RX speeds and a
 * voice-recognition flag. Each Filter bounds an Android API level from above and below and carries
 * a config String. matchesLe and matchesGe each test one bound, so a caller checks both to accept
 * a level. All fields are mutable references with setters, and every boxed value may be null.
 */
package com.fenvevo.merchant.Models;

import android.support.annotation.Nullable;

import java.util.List;
import java.util.Map;

public class SpeedNegotiationConfigurations {

    /**
     * Each key maps to a list of filters; nothing in this class picks among them or keeps them in
     * any order.
     */
    Map<String, List<Filter>> devices;
    /**
     * Configurations by String key; no method here looks one up.
     */
    Map<String, Configuration> configurations;

    public Map<String, List<Filter>> getDevices() {
        return devices;
    }

    public void setDevices(Map<String, List<Filter>> devices) {
        this.devices = devices;
    }

    public Map<String, Configuration> getConfigurations() {
        return configurations;
    }

    public void setConfigurations(Map<String, Configuration> configurations) {
        this.configurations = configurations;
    }

    @Override
    public String toString() {
        return "SpeedNegotiationConfigurations{" +
                "devices=" + devices +
                ", configurations=" + configurations +
                '}';
    }

    /**
     * Represents a TX and RX configuration for SpeedNegotiation.
     *
     * <code><pre>
     * - rxTarget: Final RX target speed to negotiate.
     * - rxStart: RX start speed to negotiate.
     *
     * - txTarget: Final TX target speed to negotiate.
     * - txStart: Starting speed to negotiate in TX.
     *
     * - useVoiceRec: Use Voice-Recognition to select the protocol.
     *
     * - description: Additional description of the configuration.
     * </pre></code>
     */
    public static class Configuration {

        String description;

        /**
         * Boxed so an absent speed stays null rather than 0; toString prints null in that case.
         */
        Integer rxStart;
        Integer txStart;

        Integer rxTarget;
        Integer txTarget;

        /**
         * Boxed Boolean, so null is possible as well as true and false; unboxing it directly
         * throws NullPointerException when it was never set.
         */
        Boolean useVoiceRec;


        public String getDescription() {
            return description;
        }

        public void setDescription(String description) {
            this.description = description;
        }

        public Integer getRxStart() {
            return rxStart;
        }

        public void setRxStart(Integer rxStart) {
            this.rxStart = rxStart;
        }

        public Integer getTxStart() {
            return txStart;
        }

        public void setTxStart(Integer txStart) {
            this.txStart = txStart;
        }

        public Integer getRxTarget() {
            return rxTarget;
        }

        public void setRxTarget(Integer rxTarget) {
            this.rxTarget = rxTarget;
        }

        public Integer getTxTarget() {
            return txTarget;
        }

        public void setTxTarget(Integer txTarget) {
            this.txTarget = txTarget;
        }


        public Boolean getUseVoiceRec() {
            return useVoiceRec;
        }

        public void setUseVoiceRec(Boolean useVoiceRec) {
            this.useVoiceRec = useVoiceRec;
        }

        @Override
        public String toString() {
            return "Configuration{" +
                    "description='" + description + '\'' +
                    ", rxStart=" + rxStart +
                    ", txStart=" + txStart +
                    ", rxTarget=" + rxTarget +
                    ", txTarget=" + txTarget +
                    ", useVoiceRec=" + useVoiceRec +
                    '}';
        }
    }

    /**
     * Filter for matching the list of models to a configuration.
     */
    public static class Filter {

        /**
         * A plain String reference to a configuration; this class never resolves it against the
         * configurations map.
         */
        String config;
        Integer apiLevelLe;
        Integer apiLevelGe;

        public String getConfig() {
            return config;
        }

        public void setConfig(String config) {
            this.config = config;
        }

        public Integer getApiLevelLe() {
            return apiLevelLe;
        }

        public void setApiLevelLe(Integer apiLevelLe) {
            this.apiLevelLe = apiLevelLe;
        }

        public Integer getApiLevelGe() {
            return apiLevelGe;
        }

        public void setApiLevelGe(Integer apiLevelGe) {
            this.apiLevelGe = apiLevelGe;
        }

        /**
         * True when no upper bound is set or apiLevel is at most apiLevelLe; e.g. apiLevelLe 25
         * accepts 25 and rejects 26.
         */
        public boolean matchesLe(@Nullable int apiLevel) {
            return apiLevelLe == null || apiLevel <= apiLevelLe;
        }

        /**
         * Lower-bound counterpart: with apiLevelGe 21, level 21 passes and 20 fails, and a null
         * bound accepts any level. A level fits a filter only if both this and matchesLe return
         * true.
         */
        public boolean matchesGe(@Nullable int apiLevel) {
            return apiLevelGe == null || apiLevel >= apiLevelGe;
        }

        @Override
        public String toString() {
            return "Filter{" +
                    "config='" + config + '\'' +
                    ", apiLevelLe=" + apiLevelLe +
                    ", apiLevelGe=" + apiLevelGe +
                    '}';
        }
    }
}
