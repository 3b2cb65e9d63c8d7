package com.meldetec.rutando.rcisneros.map.guide;

import com.meldetec.library.extensions.JGTextManager;
import com.meldetec.library.extensions.database.CursorReader;
import com.meldetec.library.extensions.database.JGDatabase;

import java.util.HashSet;

/**
 * Items of a guide left out in some languages, from its table languages_filter(kind, id, code):
 * a row hides the item of that kind and id in the language code, or in every language when code
 * is empty. Kinds: 0 language (id_lang), 2 poi, 3 poi card, 10 route, 12 access, 15 audio
 * resource. Without the table every item is accepted.
 */
public class LanguageFilter
{
    private final HashSet<String> excluded;
    private final String language;

    /**
     * The database must be open. A null language checks against the current text language.
     */
    public LanguageFilter(JGDatabase database, String language)
    {
        this.language = language;
        excluded = new HashSet<String>();
        if (database.hasTable("languages_filter"))
        {
            CursorReader cursor = database.query("SELECT kind, id, code FROM languages_filter");
            while (cursor.moveToNext())
            {
                excluded.add(buildKey(cursor.getInt(0), cursor.getString(1), cursor.getString(2)));
            }
            cursor.close();
        }
    }

    private static String buildKey(int kind, String id, String code)
    {
        return kind + "|" + id.toLowerCase() + "|" + code.toLowerCase();
    }

    public boolean accepts(String id, int kind)
    {
        String code = language != null ? language : JGTextManager.getInstance().getLanguage();
        return !excluded.contains(buildKey(kind, id, "")) && !excluded.contains(buildKey(kind, id, code));
    }

    public boolean accepts(long resourceId, int kind)
    {
        return accepts(String.valueOf(resourceId), kind);
    }
}
