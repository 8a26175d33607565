/*
 * Stand-in for the sectioned RecyclerView adapter library, which no registry serves: the layouts
 * that one section inflates for its header row and for its item rows.
 */
package sections;

public final class SectionParameters {
    private final int itemResourceId;
    private final int headerResourceId;

    private SectionParameters(Builder builder) {
        this.itemResourceId = builder.itemResourceId;
        this.headerResourceId = builder.headerResourceId;
    }

    public static Builder builder() {
        return new Builder();
    }

    public int getItemResourceId() {
        return itemResourceId;
    }

    public int getHeaderResourceId() {
        return headerResourceId;
    }

    public static final class Builder {
        private int itemResourceId;
        private int headerResourceId;

        public Builder itemResourceId(int itemResourceId) {
            this.itemResourceId = itemResourceId;
            return this;
        }

        public Builder headerResourceId(int headerResourceId) {
            this.headerResourceId = headerResourceId;
            return this;
        }

        public SectionParameters build() {
            return new SectionParameters(this);
        }
    }
}
