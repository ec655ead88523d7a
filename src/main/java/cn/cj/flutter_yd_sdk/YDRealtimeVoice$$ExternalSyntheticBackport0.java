/*
 * Declares an empty final class with no fields or methods, so it carries no behavior.
 */
package cn.cj.flutter_yd_sdk;

public final class YDRealtimeVoice$$ExternalSyntheticBackport0
{
}
