package com.torvetor.fdt.solofdt.socket;

/**
 * Each nested holder exposes one shared instance whose getters read private static fields; reading
 * through the instance always returns the current static value.
 */
public interface Constants {

    PhonePatterns patterns = PhonePatterns.instance;

    public interface Flags {

        FlagValues flags = FlagValues.instance;

        final class FlagValues {

            private static final int flagOne = 1;
            private static final int noneFlag = 0;

            static final FlagValues instance = new FlagValues();

            private FlagValues() {
            }

            /**
             * The none flag is 0.
             */
            public final int getNoneFlag() {
                return noneFlag;
            }
        }
    }

    public interface Levels {

        LevelValues levels = LevelValues.instance;

        final class LevelValues {
            private static int levelFour = 4;
            private static int levelOne = 1;
            private static final int levelThree = 3;
            private static final int levelTwo = 2;
            private static int levelFive = 5;

            static final LevelValues instance = new LevelValues();

            private LevelValues() {
            }

            public final int getLevelFive() {
                return levelFive;
            }

            public final int getLevelFour() {
                return levelFour;
            }

            public final int getLevelOne() {
                return levelOne;
            }
        }
    }

    final class PhonePatterns {
        /**
         * Nine characters, a 7 or 9 followed by eight digits, e.g. "912345678".
         */
        private static String landlinePattern = "[79]\\d{8}";
        /**
         * Nine characters: 3, 4 or 5, then one character from the bracketed set, then seven
         * digits, e.g. "301234567".
         */
        private static String mobilePattern = "[345][0,5]\\d{7}";
        private static final int noValue = -1;
        private static final int limit = 200;

        static final PhonePatterns instance = new PhonePatterns();

        private PhonePatterns() {
        }

        public final String getLandlinePattern() {
            return landlinePattern;
        }

        public final String getMobilePattern() {
            return mobilePattern;
        }
    }

    interface NumericCodes {

        CodeValues codes = CodeValues.instance;

        final class CodeValues {
            /**
             * codeA and codeD both hold 3005, so a value matching one also matches the other.
             */
            private static int codeA = 3005;
            private static int codeB = 3003;
            private static int codeC = 3006;
            private static int codeD = 3005;

            static final CodeValues instance = new CodeValues();

            private CodeValues() {
            }

            public final int getCodeA() {
                return codeA;
            }

            public final int getCodeB() {
                return codeB;
            }

            public final int getCodeC() {
                return codeC;
            }

            public final int getCodeD() {
                return codeD;
            }
        }
    }
}
