// Stand-in for the online recognition SDK: the parameters of a recognition request.
package com.youdao.voicerecognize.online;

public class ASRParameters {
    final String source;
    final int timeout;
    final VoiceFormat format;
    final String lanType;
    final String rate;

    private ASRParameters(Builder builder) {
        source = builder.source;
        timeout = builder.timeout;
        format = builder.format;
        lanType = builder.lanType;
        rate = builder.rate;
    }

    public static class Builder {
        private String source;
        private int timeout;
        private VoiceFormat format;
        private String lanType;
        private String rate;

        public Builder source(String source) {
            this.source = source;
            return this;
        }

        public Builder timeout(int timeout) {
            this.timeout = timeout;
            return this;
        }

        public Builder format(VoiceFormat format) {
            this.format = format;
            return this;
        }

        public Builder lanType(String lanType) {
            this.lanType = lanType;
            return this;
        }

        public Builder rate(String rate) {
            this.rate = rate;
            return this;
        }

        public ASRParameters build() {
            return new ASRParameters(this);
        }
    }
}
