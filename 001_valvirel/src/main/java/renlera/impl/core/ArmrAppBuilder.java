/*
 * Collects an app's name and required language version, then builds the app from an array of rules
 * and links each rule back to it. The built app keeps the rules in array order and walks them
 * forward. It reports version ONE and holds a synchronized map for values saved under string keys.
 * Call the add methods before createArmrApp, since the app copies the name and version references
 * when it is built.
 */
package renlera.impl.core;

import renlera.api.ArmrInteger;
import renlera.api.ArmrString;
import renlera.api.core.ArmrApp;
import renlera.api.core.ArmrRule;
import renlera.api.core.ArmrRuleIterator;
import renlera.api.core.ArmrVersion;

import java.util.Arrays;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.HashMap;

public class ArmrAppBuilder {
    private ArmrString appName;
    private ArmrVersionImpl requiredLanguageVersion;

    public ArmrAppBuilder addAppName(ArmrString appName) {
        this.appName = appName;
        return this;
    }

    public ArmrAppBuilder addRequiredLanguageVersion(ArmrVersionImpl version) {
        this.requiredLanguageVersion = version;
        return this;
    }

    public ArmrString getAppName() {
        return appName;
    }

    public ArmrVersion getRequiredLanguageVersion() {
        return requiredLanguageVersion;
    }

    /**
     * Creates the app and points each rule back to it.
     */
    public ArmrApp createArmrApp(ArmrRuleBase[] rules) {
        // The list is backed by the array passed in and keeps its order, which is the order
        // getRuleIterator yields.
        App app = new App(appName, requiredLanguageVersion, Arrays.<ArmrRule>asList(rules));
        // Runs after the app exists because each rule needs the finished object; an empty array
        // gives an app with no rules.
        for (ArmrRuleBase rule : rules) {
            rule.setApp(app);
        }
        return app;
    }

    private static final class App implements ArmrApp {
        private final ArmrString name;
        private final ArmrVersion version;
        private final List<ArmrRule> rules;
        /**
         * Synchronized so that saveValue and restoreValue can be called from several threads;
         * HashMap allows null keys and values, and a missing key reads as null.
         */
        private final Map<String, Object> values = Collections.synchronizedMap(new HashMap<String, Object>());

        App(ArmrString name, ArmrVersion version, List<ArmrRule> rules) {
            this.name = name;
            this.version = version;
            this.rules = rules;
        }

        @Override
        public void saveValue(String key, Object value) {
            values.put(key, value);
        }

        @Override
        public Object restoreValue(String key) {
            return values.get(key);
        }

        @Override
        public ArmrRuleIterator getRuleIterator() {
            // Each call creates a fresh iterator, so every caller walks all the rules from the
            // start.
            final Iterator<ArmrRule> it = rules.iterator();
            return new ArmrRuleIterator() {
                @Override
                public boolean hasNext() {
                    return it.hasNext();
                }

                @Override
                public ArmrRule next() {
                    // Throws NoSuchElementException past the end, as Iterator.next does.
                    return it.next();
                }
            };
        }

        @Override
        public ArmrVersion getRequiredVersion() {
            return version;
        }

        @Override
        public ArmrString getAppName() {
            return name;
        }

        @Override
        public ArmrInteger getAppVersion() {
            return ArmrInteger.ONE;
        }

        @Override
        public String toString() {
            // Prints e.g. app("demo") followed by the list of each rule's toString.
            return "app(\"" + name + "\") " + rules;
        }
    }
}
