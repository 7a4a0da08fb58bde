/*
 * Lists the ids of running processes by reading the /proc directory and keeping only entries whose
 * names parse as integers.
 */
package com.unicom.dcLoader;

import java.io.File;

public class DynProcessUtil {

    /**
     * @return 当前运行的进程id列表（/proc 下的数字目录），读取失败时返回 null
     */
    public static int[] getProcessIdList() {
        String[] names = new File("/proc").list();
        if (names == null) {
            return null;
        }
        // The array is sized for every entry, so non-numeric names such as self leave unused slots
        // at the end that the final copy trims off.
        int[] ids = new int[names.length];
        int count = 0;
        for (String name : names) {
            try {
                ids[count] = Integer.parseInt(name);
                count++;
            } catch (NumberFormatException e) {
                // 不是进程目录
            }
        }
        int[] result = new int[count];
        System.arraycopy(ids, 0, result, 0, count);
        return result;
    }
}
