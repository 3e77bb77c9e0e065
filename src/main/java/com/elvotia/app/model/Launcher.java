/*
 * Identifies a component by package and class name, with value equality over both.
 */
package com.elvotia.app.model;

public class Launcher {
    public String packageName;
    public String className;

    @Override
    public boolean equals(Object o) {
        if (this == o)
            return true;
        if (!(o instanceof Launcher))
            return false;

        Launcher launcher = (Launcher) o;
        // Each name matches when both are null or both are equal strings, mirroring the null
        // handling in hashCode.
        return (packageName == launcher.packageName || (packageName != null && packageName.equals(launcher.packageName)))
                && (className == launcher.className || (className != null && className.equals(launcher.className)));
    }

    @Override
    public int hashCode() {
        int result = packageName != null ? packageName.hashCode() : 0;
        result = 31 * result + (className != null ? className.hashCode() : 0);
        return result;
    }
}
