/*
 * Caches FreeType-generated BitmapFonts in one static map keyed by file path, pixel size and the
 * Cyrillic flag, so repeated requests share a single font until dispose() frees every cached font
 * and empties the map.
 */
package com.garvario.eptatron;

import java.util.HashMap;
import java.util.Map;

import com.badlogic.gdx.files.FileHandle;
import com.badlogic.gdx.graphics.g2d.BitmapFont;
import com.badlogic.gdx.graphics.g2d.freetype.FreeTypeFontGenerator;

/**
 * Builds bitmap fonts from TrueType files and keeps them, one per file, size and flag, so the same
 * call gives back the same font. dispose() frees them all and forgets them.
 */
public class FontGenerator {
	private static final String CYRILLIC = "АБВГДЕЁЖЗИЙКЛМНОПРСТУФХЦЧШЩЪЫЬЭЮЯабвгдеёжзийклмнопрстуфхцчшщъыьэюя";

	private static Map<String, BitmapFont> fonts = new HashMap<String, BitmapFont>();

	/**
	 * With withCyrillic, or while the Russian table is in use, the Cyrillic letters are generated
	 * besides the default characters.
	 */
	public static BitmapFont generateFont(FileHandle fontFile, int size, boolean withCyrillic) {
		// A key looks like fonts/main.ttf:48:true; the locale is not part of it, so the first call
		// for a key decides whether that font holds the Cyrillic letters.
		String key = fontFile.path() + ":" + size + ":" + withCyrillic;
		BitmapFont font = fonts.get(key);
		if (font == null) {
			FreeTypeFontGenerator generator = new FreeTypeFontGenerator(fontFile);
			FreeTypeFontGenerator.FreeTypeFontParameter parameter = new FreeTypeFontGenerator.FreeTypeFontParameter();
			parameter.size = size;
			if (withCyrillic || LocalesHolder.getLocale() == LocalesHolder.Locale.RU) {
				parameter.characters += CYRILLIC;
			}
			font = generator.generateFont(parameter);
			// The generator is only needed to rasterise the glyphs, and the generated font keeps
			// its own textures, so the generator is freed at once.
			generator.dispose();
			fonts.put(key, font);
		}
		return font;
	}

	public static void dispose() {
		for (BitmapFont font : fonts.values()) {
			font.dispose();
		}
		// Clearing matters: without it later calls would hand back fonts that are already
		// disposed.
		fonts.clear();
	}
}
