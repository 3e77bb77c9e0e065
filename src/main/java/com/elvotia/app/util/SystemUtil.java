package com.elvotia.app.util;

import android.os.Environment;
import android.os.StatFs;

import java.util.Random;

public class SystemUtil {

    private static final Random random = new Random();

    /**
     * A random primary key for documents, pages and sync history, always ten digits from
     * 1000000000 to 1999999999. Ids below 1000000000 mark rows from the old storage format (see
     * PSStorage.updateFrom0_1), and the sync file names accept only "1" followed by nine digits.
     */
    public static int getRandomIntId() {
        synchronized (random) {
            return 1000000000 + random.nextInt(1000000000);
        }
    }

    /**
     * Free bytes on the internal data partition, or 0 when it cannot be read.
     */
    public static long getAvailableInternalMemorySize() {
        try {
            StatFs stat = new StatFs(Environment.getDataDirectory().getPath());
            return stat.getAvailableBlocksLong() * stat.getBlockSizeLong();
        } catch (Exception e) {
            e.printStackTrace();
            return 0;
        }
    }
}
