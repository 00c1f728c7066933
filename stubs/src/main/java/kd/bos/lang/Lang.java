// Stand-in for the host API: the user's language.
package kd.bos.lang;

public enum Lang {
    zh_CN;

    /**
     * Always gives zh_CN here, whatever the user's language, where the host gives the language of
     * the current user.
     */
    public static Lang get() {
        return zh_CN;
    }
}
