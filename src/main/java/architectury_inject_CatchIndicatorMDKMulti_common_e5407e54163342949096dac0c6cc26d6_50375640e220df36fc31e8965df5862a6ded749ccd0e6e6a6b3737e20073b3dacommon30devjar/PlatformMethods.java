package architectury_inject_CatchIndicatorMDKMulti_common_e5407e54163342949096dac0c6cc26d6_50375640e220df36fc31e8965df5862a6ded749ccd0e6e6a6b3737e20073b3dacommon30devjar;

public final class PlatformMethods {
    public static String getCurrentTarget() {
        return "fabric";
    }
}
