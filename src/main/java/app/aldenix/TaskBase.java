/*
 * Declares an empty abstract class with no members in this package.
 */
package app.aldenix;

abstract class TaskBase {
}
