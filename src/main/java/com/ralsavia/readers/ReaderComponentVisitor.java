/*
 * Double-dispatch contract for operations over the reader's activity, panel, fragments and
 * bookmark adapter. Each component type gets its own overload, so a visitor handles each type
 * separately without type checks.
 */
package com.ralsavia.readers;

import com.ralsavia.reader.ReaderActivity;
import com.ralsavia.readers.bookmark.BookmarkAdapter;
import com.ralsavia.readers.bookmark.BookmarksFragment;
import com.ralsavia.readers.search.SearchFragment;
import com.ralsavia.readers.ui.ParentFragment;

/**
 * Interface for the visit components for Reader system
 */
public interface ReaderComponentVisitor {

	public void visit(ReaderActivity readerActivity);
	public void visit(ReaderPanel readerPanel);
	
	public void visit(OsFragment osFragment);
	public void visit(OsEntryFragment osEntryFragment);
	
	public void visit(BookmarksFragment readerBookmarksFragment);
	public void visit(BookmarkAdapter readerBookmarkAdapter);
	
	public void visit(ParentFragment parentFragment);
	
	public void visit(SearchFragment searchFragment);
}
