/*
 * Keeps the name of every file it accepts in a static list that the tests read back in call order.
 */
package com.lornelor.appframework.depackage;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/**
 * Test decoder named by the DATA_TYPES rows of coreapp/rows.sql: records each file it is given and refuses a file
 * whose name starts with "bad".
 */
public class RecordingDecoder implements PackageDecodeInterface {

    static final List<String> DECODED = new ArrayList<String>();

    @Override
    public void dePackage(File value) throws Exception {
        if (value.getName().startsWith("bad")) {
            throw new IllegalStateException("cannot decode " + value.getName());
        }
        // Only reached after the name check, so a refused file is never listed.
        DECODED.add(value.getName());
    }
}
