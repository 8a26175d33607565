/*
 * Holds a single fixed integer resource id constant.
 */
package work;

public final class ResourceIds {

    public static final int resourceId = 2131034119;
}
