/*
 * Declares one method reporting an index's maximum value.
 */
package ai.index;

public interface IIndex {
    int getMaxIndex();
}
