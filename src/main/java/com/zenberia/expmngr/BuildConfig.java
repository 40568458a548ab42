package com.zenberia.expmngr;

public final class BuildConfig {
  public static final boolean DEBUG = true;
}
