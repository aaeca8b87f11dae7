package com.fentalio.device.ssclient;

public final class R {
  private R() { }
}
