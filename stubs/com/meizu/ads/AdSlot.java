// Stand-in for the channel's ad SDK (served by no registry): an ad slot, with only what Comm calls.
package com.meizu.ads;

public class AdSlot {

    private final String blockId;

    private AdSlot(String blockId) {
        this.blockId = blockId;
    }

    public String getBlockId() {
        return blockId;
    }

    public static class Builder {

        private String blockId;

        public Builder setBlockId(String blockId) {
            this.blockId = blockId;
            return this;
        }

        public Builder setInterval(int seconds) {
            return this;
        }

        public AdSlot build() {
            return new AdSlot(blockId);
        }
    }
}
