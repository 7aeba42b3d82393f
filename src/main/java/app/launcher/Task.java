/*
 * Declares one operation, execute, taking no arguments and returning nothing.
 */
package app.launcher;

public interface Task {
        void execute();
    }
