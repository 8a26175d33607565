package app.flags;

import java.util.concurrent.atomic.AtomicInteger;

/**
 * ID生成クラス
 */
public class IdGenerator {

    /** ID カウンター */
    private static final AtomicInteger idCounter = new AtomicInteger(2);

    /**
     * ID を生成します。
     *
     * @return ID
     */
    public static int nextId() {
        // スレッドセーフに ID を採番する
        return idCounter.incrementAndGet();
    }

}
