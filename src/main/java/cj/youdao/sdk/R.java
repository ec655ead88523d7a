package cj.youdao.sdk;

public final class R {
    private R() {}
}
