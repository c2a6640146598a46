/*
 * Opens a DetailActivity for the tapped row of a PoemListFragment and publishes the ordered set of
 * poem ids through the static DetailActivity.poemIds. A null item at position 0 opens lastPoemId;
 * any other non-null item is an Integer id and is opened directly.
 */
package com.kk.poem.activity;

import android.content.Intent;
import android.view.View;
import android.widget.AdapterView;

import com.kk.poem.data.poem.PoemTable.BookChapter;

import java.util.LinkedHashSet;
import java.util.Set;

class PoemListItemClickListener implements AdapterView.OnItemClickListener {

	private final PoemListFragment mOwner;
	
	PoemListItemClickListener(PoemListFragment owner) {
		mOwner = owner;
	}
	
	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position,
			long id) {

		Object item = parent.getItemAtPosition(position);
		Set<Integer> poemIds = new LinkedHashSet<Integer>();

		if (item == null && position == 0) {
			Intent intent = new Intent(mOwner.activity, DetailActivity.class);
			intent.putExtra("_id", mOwner.lastPoemId);
			mOwner.startActivity(intent);

			// Because a LinkedHashSet keeps an element where it was first added, lastPoemId stays
			// first. For example, lastPoemId 5 and poems [3, 5, 7] give {5, 3, 7}.
			poemIds.add(mOwner.lastPoemId);
			for (BookChapter poem : mOwner.poems) {
				poemIds.add(poem.id);
			}

			DetailActivity.poemIds = poemIds;

		} else if (item != null) {

			Intent intent = new Intent(mOwner.activity, DetailActivity.class);
			intent.putExtra("_id", (Integer) item);
			mOwner.startActivity(intent);

			poemIds.add(mOwner.lastPoemId);

			for (BookChapter poem : mOwner.poems) {
				// Removing and re-adding moves lastPoemId to its place in the list. For example, 5
				// with poems [3, 5, 7] goes {5}, {5, 3}, {3, 5}, {3, 5, 7}.
				if (mOwner.lastPoemId == poem.id) {
					poemIds.remove(mOwner.lastPoemId);
				}
				poemIds.add(poem.id);
			}

			DetailActivity.poemIds = poemIds;

		}

	}

}
