/*
 * Exercises the catalogue bundled in the assets through the app's cache manager and through the
 * chooser fragment. It covers the order of categories and items, the free, depth, colour, new and
 * tag attributes, and the map of searchable tags. It also covers the ring of next and previous
 * links across every tattoo, search filtering, and the lock rules that apply when a tattoo is
 * chosen. The chooser tests build MainActivity, open the chooser and idle the looper, so the
 * fragment and its adapter exist before the test reads their fields. Locks are lifted through
 * UsageManager for one tattoo at a time, or through the full-version flag in AdSettings.
 */
package com.mobile.bizo.tattoolibrary;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

/**
 * The bundled catalogue (assets/tattoos) as PicturesManager reads it and the chooser shows it.
 */
@RunWith(RobolectricTestRunner.class)
public class CatalogueTest {

	/**
	 * Flattens a mixed list into strings and marks each category with a leading #. A category and
	 * a tattoo can then be checked in one list, and a category and a tattoo with the same name
	 * stay distinguishable.
	 */
	private static List<String> names(List<?> items) {
		List<String> result = new ArrayList<>();
		for (Object item : items) {
			result.add(item instanceof CategoryItem ? "#" + ((CategoryItem) item).getKey() : ((TattooSource) item).getName());
		}
		return result;
	}

	@Test
	public void foldersAndFileNamesGiveCategoriesTattoosAndTags() {
		TattooLibraryApp app = (TattooLibraryApp) RuntimeEnvironment.getApplication();
		List<CategoryItem> categories = app.getCacheManager().getCategories();

		assertEquals(Arrays.asList("tribal", "flowers", "animals"),
				Arrays.asList(categories.get(0).getKey(), categories.get(1).getKey(), categories.get(2).getKey()));
		// The key "tribal" is shown through the app's resources as "Tribal".
		assertEquals("Tribal", categories.get(0).getLocalizedTitle(app));
		// free and pro together, deepest first
		assertEquals(Arrays.asList("mask", "totem", "spiral", "band"), names(categories.get(0).getItems()));

		TattooSource mask = (TattooSource) categories.get(0).getItems().get(0);
		TattooSource rose = (TattooSource) categories.get(1).getItems().get(1);
		TattooSource lotus = (TattooSource) categories.get(1).getItems().get(2);
		assertEquals(Arrays.asList("orchid", "rose", "lotus", "ivy"), names(categories.get(1).getItems()));
		assertFalse(mask.isFree());
		assertTrue(rose.isFree());
		assertEquals(10, rose.getDepth());
		assertTrue(rose.isColored());
		assertFalse(mask.isColored());
		assertTrue(rose.isMarkedNew());
		assertFalse(lotus.isMarkedNew());
		assertEquals(new HashSet<>(Arrays.asList("flower", "zen")), lotus.getTags());

		// "fire" has no tag_fire string, so it is not searchable
		assertEquals(new HashSet<>(Arrays.asList("sun", "flower", "zen", "animal")), app.getCacheManager().getTagMap().keySet());
	}

	@Test
	public void nextAndPreviousGoOnceRoundEveryTattooWithThePromotionShownAndACustomTattoo() throws Exception {
		TattooLibraryApp app = (TattooLibraryApp) RuntimeEnvironment.getApplication();
		File custom = PicturesManager.newCustomTattooFile(app);
		try (FileOutputStream out = new FileOutputStream(custom)) {
			// A single byte makes the file non-empty. Its content is never inspected.
			out.write(new byte[] {1});
		}
		// refresh is called after the file is written, so the new custom tattoo appears in the
		// categories that follow.
		app.getCacheManager().refresh();
		List<CategoryItem> categories = app.getCacheManager().getCategories();
		assertEquals("promotion", categories.get(categories.size() - 2).getKey());
		assertEquals("custom", categories.get(categories.size() - 1).getKey());

		Set<TattooSource> tattoos = new LinkedHashSet<>();
		for (CategoryItem category : categories) {
			for (Object item : category.getItems()) {
				// ExternalPhotoSource items are left out of the set that the ring is compared
				// against.
				if (!(item instanceof ExternalPhotoSource)) {
					tattoos.add((TattooSource) item);
				}
			}
		}
		Set<TattooSource> visited = new LinkedHashSet<>();
		TattooSource current = tattoos.iterator().next();
		// visited.add returns false at the first repeat, so the walk stops after one full lap, or
		// earlier on a null next. Each step also checks that previous undoes next.
		while (current != null && visited.add(current)) {
			assertSame(current, current.getNext().getPrevious());
			current = current.getNext();
		}
		// Ending back on the first tattoo proves that the links wrap around instead of stopping at
		// the last item. The set equality below proves that no tattoo was skipped.
		assertSame(tattoos.iterator().next(), current);
		assertEquals(tattoos, visited);
		// Index 0 of the custom category is the create entry, so the file written above is item 1.
		assertEquals(custom.getName(), ((TattooSource) categories.get(categories.size() - 1).getItems().get(1)).getName());
	}

	private MainActivity showChooser() {
		MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
		activity.showTattooChooser(null, null);
		shadowOf(Looper.getMainLooper()).idle();
		return activity;
	}

	private TattooChooserFragment chooser(MainActivity activity) {
		return (TattooChooserFragment) activity.getSupportFragmentManager().findFragmentByTag(MainActivity.FragmentTag.TATTOO_CHOOSER.getTag());
	}

	@Test
	public void chooserSearchKeepsTheTattoosWithAMatchingTagUnderTheirCategory() {
		MainActivity activity = showChooser();
		TattooChooserFragment chooser = chooser(activity);

		// promoted tattoos are listed again under #promotion
		chooser.searchView.setText("fl");
		List<String> flowers = names(chooser.adapter.visibleItems);
		// Only the first five names are compared because promoted tattoos show up again further
		// down, under #promotion. For "fl", every flower tattoo matches through the "flower" tag,
		// and "wolf" does not.
		assertEquals(Arrays.asList("#flowers", "orchid", "rose", "lotus", "ivy"), flowers.subList(0, 5));
		assertFalse(flowers.contains("wolf"));
		// "ANI" still matches the "animal" tag, so the search ignores case.
		chooser.searchView.setText("ANI");
		assertEquals(Arrays.asList("#animals", "dragon", "wolf", "eagle"), names(chooser.adapter.visibleItems).subList(0, 4));
		// "fire" is missing from the tag map, so nothing matches and even the category headers are
		// gone.
		chooser.searchView.setText("fire");
		assertTrue(chooser.adapter.visibleItems.isEmpty());
		chooser.searchView.setText("");
		// Empty text brings back the unfiltered list, custom category included.
		assertTrue(names(chooser.adapter.visibleItems).containsAll(Arrays.asList("#tribal", "band", "wolf", "#custom")));
	}

	@Test
	public void lockedTattooIsRefusedUntilUnlockedOrPro() {
		MainActivity activity = showChooser();
		TattooChooserFragment chooser = chooser(activity);
		List<TattooSource> locked = new ArrayList<>();
		TattooSource free = null;
		for (Object item : chooser.adapter.visibleItems) {
			if (item instanceof TattooSource && !(item instanceof ExternalPhotoSource)) {
				TattooSource tattoo = (TattooSource) item;
				if (tattoo.isFree()) {
					free = tattoo;
				} else if (!chooser.adapter.itemCategories.get(tattoo).isEnabled() && !locked.contains(tattoo)) {
					locked.add(tattoo);
				}
			}
		}
		// pro tattoos, except those promoted (their category, the promotion, is open)
		assertTrue(locked.size() >= 2);

		choose(chooser, locked.get(0));
		// Choosing a locked tattoo leaves the current selection unchanged.
		assertNotSame(locked.get(0), activity.getSelectedSource());
		choose(chooser, free);
		assertSame(free, activity.getSelectedSource());

		// unlocked one by one (rewarded ad), or all with the pro version
		UsageManager.unlockTattoo(activity, locked.get(0).getName());
		choose(chooser, locked.get(0));
		assertSame(locked.get(0), activity.getSelectedSource());
		choose(chooser, locked.get(1));
		// Unlocking one tattoo leaves the others locked.
		assertSame(locked.get(0), activity.getSelectedSource());
		AdSettings.setFullVersion(activity, true);
		choose(chooser, locked.get(1));
		assertSame(locked.get(1), activity.getSelectedSource());
	}

	private static void choose(TattooChooserFragment chooser, TattooSource tattoo) {
		// Calls the adapter's click listener directly with the tattoo and its category, without
		// going through any view.
		chooser.adapter.tattooClickListener.onTattooSelected(tattoo, chooser.adapter.itemCategories.get(tattoo));
	}
}
