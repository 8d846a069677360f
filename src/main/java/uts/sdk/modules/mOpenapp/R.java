package uts.sdk.modules.mOpenapp;

public final class R {

    private R() { }
}
