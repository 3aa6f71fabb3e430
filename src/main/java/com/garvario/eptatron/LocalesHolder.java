/*
 * Holds the UI strings for one language, chosen once at class load from the JVM default locale:
 * Russian if its language is "ru", English otherwise. The second static block fills a key-to-text
 * map for that language only, and get() reads it. Both tables use the same thirteen keys.
 */
package com.garvario.eptatron;

import java.util.HashMap;
import java.util.Map;

public class LocalesHolder {
	
	private static Locale currentLocale; 
	/**
	 * The language of the loaded table; getLocale() exposes it so callers can branch on it.
	 */
	enum Locale {
		RU,EN
	}
	
	static {
		// Static blocks run in textual order. This one must come before the block that fills
		// content, which reads currentLocale: a Russian system locale fills the Russian table,
		// any other the English one.
		currentLocale = java.util.Locale.getDefault().getLanguage().equals("ru") ? Locale.RU : Locale.EN;
	}
	
	private static Map<String, String> content = new HashMap<String, String>(); 
	static{
		if(currentLocale == Locale.RU){
			content.put("Yes", "Да");
			content.put("No", "Нет");
			content.put("Close", "Закрыть");
			content.put("Rate", "Оценить");
			content.put("Share", "Поделиться");
			content.put("PleaseRate", "Пожалуйста, оцените игру!");
			content.put("PleaseShare", "Share your records with friends!");
			content.put("Info", "Чтобы уничтожить блок заполни указанное на нем количество ячеек в его линии или ряду.\nДля лучшего результата уничтожь как можно больше блоков.");
			content.put("Restart?", "Начать заново?");
			content.put("Moves", "Ходов");
			content.put("Score", "Счет");
			content.put("Record", "Рекорд");
			content.put("Next", "  Элемент : ");
		}else{
			content.put("Yes", "Yes");
			content.put("No", "No");
			content.put("Close", "Close");
			content.put("Rate", "Rate");
			content.put("Share", "Share");
			content.put("PleaseRate", "Please, rate this game!");
			content.put("PleaseShare", "Share your records with friends!");
			content.put("Info", "To destroy a element fill as many cells in a line or in a row, as it specified.\nRemove more elements for better results.");
			content.put("Restart?", "Start new game?");
			content.put("Moves", "Moves");
			content.put("Score", "Score");
			content.put("Record", "Record");
			content.put("Next", "  Next : ");
		}
	}
	
	/**
	 * Returns null for a key that is not in the table, as HashMap.get does.
	 */
	public static String get(String key){
		return content.get(key);
	}
	public static Locale getLocale(){
		return currentLocale;
	}
}
