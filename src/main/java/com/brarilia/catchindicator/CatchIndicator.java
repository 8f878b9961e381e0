package com.brarilia.catchindicator;

import architectury_inject_CatchIndicatorMDKMulti_common_e5407e54163342949096dac0c6cc26d6_50375640e220df36fc31e8965df5862a6ded749ccd0e6e6a6b3737e20073b3dacommon30devjar.PlatformMethods;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public final class CatchIndicator {
    public static final Logger LOGGER = LoggerFactory.getLogger("catchindicator");

    private CatchIndicator() {
    }

    public static void init() {
        LOGGER.info("Catch Indicator started on {}", PlatformMethods.getCurrentTarget());
    }
}
