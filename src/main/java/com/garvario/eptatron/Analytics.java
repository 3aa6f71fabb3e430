package com.garvario.eptatron;

/**
 * Событие можно отправлять по четырем параметрам:
 * 1. Имя категории (edittext/button)
 * 2. Название действия (on/off)
 * 3. Значение события (ok/cancel)
 * 4. Значение
 */

public interface Analytics {
    void sendEvent( String category, String action, String label, Long value );
    /**
     * Same as the four-argument form, but without the numeric event value.
     */
    void sendEvent( String category, String action, String label );
    void sendScreen( String screenName );
    void sendTiming( String category, long elapsedMillis, String label );
}
