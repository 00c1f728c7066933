// Stand-in for the host API: an Input that the plug-in implements itself.
package kd.bos.algo;

import java.util.Iterator;

public interface CustomizedInput extends Input {
    RowMeta getRowMeta();

    Iterator<Object[]> createIterator();

    void close();
}
