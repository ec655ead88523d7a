package cj.youdao.sdk2;

public final class R {
    private R() {}
}
