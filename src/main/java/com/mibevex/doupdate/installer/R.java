package com.mibevex.doupdate.installer;

public final class R {
    private R() { }
}
