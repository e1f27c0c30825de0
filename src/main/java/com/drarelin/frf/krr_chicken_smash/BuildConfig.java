package com.drarelin.frf.krr_chicken_smash;

public final class BuildConfig {
  public final static boolean DEBUG = true;
}
