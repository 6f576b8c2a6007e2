// Stand-in for the platform: the grid of a sub-entry embedded in an entry row.
package kd.bos.form.control;

public interface EmbedSubEntryGrid extends EntryGrid {
}
