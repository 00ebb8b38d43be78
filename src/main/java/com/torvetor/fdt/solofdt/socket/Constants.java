/*
 * Groups fixed numbers and serial-number patterns into nested holder classes, each reached through
 * a constant field of an interface (patterns, flags, requestCodes, codes), so callers read values
 * as, for example, Constants.patterns.getDevSnPattern(). Each holder has a private constructor and
 * builds its single instance when the class loads, so every caller reads the same static values
 * through getters.
 */
package com.torvetor.fdt.solofdt.socket;

public interface Constants {

    SerialPatterns patterns = SerialPatterns.instance;

    public interface Flags {

        FlagValues flags = FlagValues.instance;

        /**
         * getNoneFlag returns 0.
         */
        final class FlagValues {

            private static final int flagOne = 1;
            private static final int noneFlag = 0;

            static final FlagValues instance = new FlagValues();

            private FlagValues() {
            }

            public final int getNoneFlag() {
                return noneFlag;
            }
        }
    }

    public interface RequestCodes {

        RequestCodeValues requestCodes = RequestCodeValues.instance;

        /**
         * The getters return 4 for export storage, 1 for import storage and 5 for level five, and
         * these three values differ from one another.
         */
        final class RequestCodeValues {
            private static int exportStorageRequest = 4;
            private static int importStorageRequest = 1;
            private static final int levelThree = 3;
            private static final int levelTwo = 2;
            private static int levelFive = 5;

            static final RequestCodeValues instance = new RequestCodeValues();

            private RequestCodeValues() {
            }

            public final int getLevelFive() {
                return levelFive;
            }

            public final int getExportStorageRequest() {
                return exportStorageRequest;
            }

            public final int getImportStorageRequest() {
                return importStorageRequest;
            }
        }
    }

    final class SerialPatterns {
        /**
         * As a regular expression this is a 7 or a 9 followed by eight digits, nine characters in
         * all. With String.matches the whole input must fit, but with Matcher.find it can match
         * inside longer text, since it has no anchors.
         */
        private static String devSnPattern = "[79]\\d{8}";
        /**
         * A 3, 4 or 5, then one character from the bracketed set, then seven digits, nine
         * characters in all. Like the device pattern it has no anchors.
         */
        private static String batSnPattern = "[345][0,5]\\d{7}";
        private static final int noValue = -1;
        private static final int limit = 200;

        static final SerialPatterns instance = new SerialPatterns();

        private SerialPatterns() {
        }

        public final String getDevSnPattern() {
            return devSnPattern;
        }

        public final String getBatSnPattern() {
            return batSnPattern;
        }
    }

    interface NumericCodes {

        CodeValues codes = CodeValues.instance;

        final class CodeValues {
            /**
             * releaseUidCommand and releaseSuccessStatus both hold 3005, so a value matching one also
             * matches the other.
             */
            private static int releaseUidCommand = 3005;
            /**
             * A request command is 3003 and a failed release is 3006. Neither value is shared with
             * any other code here.
             */
            private static int requestUidCommand = 3003;
            private static int releaseFailStatus = 3006;
            private static int releaseSuccessStatus = 3005;

            static final CodeValues instance = new CodeValues();

            private CodeValues() {
            }

            public final int getReleaseUidCommand() {
                return releaseUidCommand;
            }

            public final int getRequestUidCommand() {
                return requestUidCommand;
            }

            public final int getReleaseFailStatus() {
                return releaseFailStatus;
            }

            public final int getReleaseSuccessStatus() {
                return releaseSuccessStatus;
            }
        }
    }
}
