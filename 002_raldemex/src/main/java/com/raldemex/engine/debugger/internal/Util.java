package com.raldemex.engine.debugger.internal;

/**
 * Helpers shared by the debugger classes.
 */
class Util
{
    private Util()
    {
    }

    /**
     * A fully qualified type name split at its last dot, e.g. "com.acme.Watcher" gives
     * package "com.acme" and type "Watcher"; a name without a dot has the package "".
     */
    static class PackageAndType
    {
        private final String packageName;
        private final String typeName;

        PackageAndType(String qualifiedName)
        {
            int dot = qualifiedName.lastIndexOf('.');
            packageName = (dot < 0) ? "" : qualifiedName.substring(0, dot);
            // With no dot, dot is -1 and the type is the whole name; a trailing dot leaves an
            // empty type name.
            typeName = qualifiedName.substring(dot + 1);
        }

        String getPackageName()
        {
            return packageName;
        }

        String getTypeName()
        {
            return typeName;
        }
    }
}
