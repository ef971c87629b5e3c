window.DHARMAA_BUILD = "1.0.1";
