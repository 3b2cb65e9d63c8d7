package com.meldetec.rutando.rcisneros.Global;

import android.content.Intent;
import android.net.Uri;
import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;

import com.meldetec.library.extensions.JGTextManager;
import com.meldetec.library.extensions.ParamMap;
import com.meldetec.rutando.rcisneros.level.model.Area;
import com.meldetec.rutando.rcisneros.level.model.Navigator;
import com.meldetec.rutando.rcisneros.map.guide.RouteCache;
import com.meldetec.rutando.rcisneros.poi.card.PoiCard;
import com.meldetec.rutando.rcisneros.poi.card.PoiImageCard;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class JGUrl implements Parcelable{
    /**
     * SEGMENT_NAMES, SHOW_ACTIONS and PARAM_NAMES are parallel arrays: the index of a matched path
     * name selects the scheme or query key for the built link, so all three must keep the same
     * length and order.
     */
    private static final String[] SEGMENT_NAMES = new String[]{"programa", "area", "guia", "ficha", "imagen", "poi", "show", "info"};
    private static final String[] SHOW_ACTIONS = new String[]{"showprogram", "showpackage", "showguide", "showcard", "showimage", "showpoi", "show", "showinfo"};
    private static final String[] PARAM_NAMES = new String[]{"program", "package", "guide", "card", "image", "poi", "code", "info"};
    private static final String SEPARATOR = TextUtils.htmlEncode("/");
    private Uri uri;
    /**
     * Scheme code from typeOf: -1 when there is no URI, 0 for an unknown scheme, otherwise 1 to
     * 10.
     */
    private int type;
    /**
     * Tells whether valid and guideOnly reflect a finished resolve() run.
     */
    private boolean resolved;
    private boolean valid;
    /**
     * Ids accepted during resolution; null after reset and until a resolve of types 3 to 7.
     */
    private ParamMap params;
    private boolean guideOnly;
    private String urlString;
    public static final Parcelable.Creator<JGUrl> CREATOR = new Parcelable.Creator() {
        public JGUrl fromParcel(Parcel in) {
            return new JGUrl(in);
        }

        public JGUrl[] createArray(int size) {
            return new JGUrl[size];
        }

        @Override
        public Object createFromParcel(Parcel in) {
            return fromParcel(in);
        }

        @Override
        public Object[] newArray(int size) {
            return createArray(size);
        }
    };

    private JGUrl(Parcel in) {
        this.type = in.readInt();
        this.resolved = in.readByte() != 0;
        // The two flags are in the parcel only when resolved was written as true; the
        // short-circuit skips reading them otherwise and leaves both false.
        this.valid = this.resolved && in.readByte() != 0;
        this.guideOnly = this.resolved && in.readByte() != 0;
        this.urlString = (String) in.readValue(String.class.getClassLoader());
        this.uri = this.urlString != null ? Uri.parse(this.urlString) : null;
        // The count is the length of the flattened key/value string array; zero means no array
        // follows and params stays null.
        int parCount = in.readInt();
        if (parCount > 0) {
            String[] toParams = new String[parCount];
            in.readStringArray(toParams);
            this.params = ParamMap.fromArray(toParams);
        }

    }

    public JGUrl(String url) {
        this.urlString = url;
        this.uri = url != null ? Uri.parse(url) : null;
        // Only the type is computed here; resolution waits until valid() is called.
        this.reset();
    }


    private int resolveProgram(ParamMap basicParams, String sURI, UrlIds urlIds) {
        // An id in the link body wins, then the program query parameter, then urlIds; a
        // non-numeric string makes parseInt throw NumberFormatException.
        if (JGTextManager.isNullOrEmpty(sURI)) {
            sURI = basicParams.getStringOrDefault("program", null);
        }

        if (urlIds != null || !JGTextManager.isNullOrEmpty(sURI)) {
            int id;
            if (urlIds != null && JGTextManager.isNullOrEmpty(sURI)) {
                id = urlIds.getProgramId();
            } else {
                id = Integer.parseInt(sURI);
            }

            // Only cached programs are recorded; any other id returns 0, the failure value, so an
            // id of 0 also counts as failure.
            if (Navigator.isCached(id)) {
                this.params.put("program", String.valueOf(id));
                return id;
            }
        }

        return 0;
    }

    private static int indexOfSegment(String name) {
        for (int i = 0; i < SEGMENT_NAMES.length; ++i) {
            if (name.equals(SEGMENT_NAMES[i])) {
                return i;
            }
        }

        return -1;
    }

    public static JGUrl fromUri(Uri uri, String szRoot) {
        // Returns null when szRoot is absent or the path cannot be turned into a link.
        String url = buildPath(segmentsAfter(uri.getPathSegments(), szRoot));
        return url != null ? new JGUrl(url) : null;
    }

    // Walks the path backwards: each known segment name takes the values that follow it in the path.
    private static String buildPath(List<String> listIn) {
        String result = null;
        StringBuilder sb = new StringBuilder("");
        if (listIn != null) {
            Collections.reverse(listIn);
            int segmentIndex = 0;
            int startSegment = 0;

            for (int iSeg = 0; iSeg < listIn.size(); ++iSeg) {
                String segment = listIn.get(iSeg).toLowerCase();
                int foundSegmentIndex = indexOfSegment(segment);
                if (foundSegmentIndex >= 0) {
                    // A name with no values before it in reversed order, as with two adjacent
                    // names or a name ending the path, rejects the whole path. Values before the
                    // first name in the original path are never consumed and are dropped.
                    if (startSegment >= iSeg) {
                        return null;
                    }

                    appendSegment(sb, foundSegmentIndex, segmentIndex, listIn.subList(startSegment, iSeg));
                    ++segmentIndex;
                    startSegment = iSeg + 1;
                }
            }
        }

        if (sb.length() > 0) {
            result = sb.toString();
        }

        return result;
    }

    private static List<String> segmentsAfter(List<String> segments, String szRoot) {
        // The loop stops before the last element, so the root must be followed by at least one
        // segment; the match ignores case, and the tail is copied so buildPath can reverse it
        // without changing the Uri's list.
        for (int i = 0; i < segments.size() - 1; ++i) {
            if (segments.get(i).equalsIgnoreCase(szRoot)) {
                return new ArrayList<>(segments.subList(i + 1, segments.size()));
            }
        }

        return null;
    }

    // The first segment becomes the scheme, the following ones become query parameters.
    private static void appendSegment(StringBuilder sb, int found, int i, List<String> values) {
        if (i == 0) {
            sb.append(SHOW_ACTIONS[found]).append("://");
        } else if (i == 1) {
            sb.append("?").append(PARAM_NAMES[found]).append("=");
        } else {
            sb.append("&").append(PARAM_NAMES[found]).append("=");
        }

        // values is a view in reversed order; reversing restores path order. Several values are
        // joined with SEPARATOR, each HTML-encoded.
        Collections.reverse(values);
        int count = 0;

        for (String s : values) {
            if (count > 0) {
                sb.append(SEPARATOR);
            }

            sb.append(TextUtils.htmlEncode(s));
            ++count;
        }

    }

    public static boolean isViewIntent(Intent intent) {
        String action = intent.getAction();
        // True only for ACTION_VIEW intents that carry a data URI.
        return action != null && action.equals(Intent.ACTION_VIEW) && intent.getData() != null;
    }

    private int typeOf(String a) {
        int result = 0;
        if (a != null) {
            // Matching ignores case; showficha and showcard both map to 6, and any unlisted scheme
            // leaves 0.
            switch (a.toLowerCase()) {
                case "http":
                case "https":
                    result = 1;
                    break;
                case "showficha":
                case "showcard":
                    result = 6;
                    break;
                case "showimage":
                    result = 7;
                    break;
                case "showphone":
                    result = 2;
                    break;
                case "showguide":
                    result = 5;
                    break;
                case "showpackage":
                    result = 4;
                    break;
                case "showprogram":
                    result = 3;
                    break;
                case "showpoi":
                    result = 8;
                    break;
                case "show":
                    result = 9;
                    break;
                case "showinfo":
                    result = 10;
            }
        }

        return result;
    }

    private boolean resolve(UrlIds urlIds) {
        // No URI fails; types 0 to 2 count as valid without any lookup and leave params untouched.
        if (this.type == -1) {
            return false;
        } else if (this.type == 1 || this.type == 2 || this.type == 0) {
            return true;
        } else {
            // Each run starts from an empty map so ids from an earlier resolve do not linger.
            this.params = new ParamMap();
            String sURI = this.getHostAndPath();
            boolean res;
            switch (this.type) {
                case 3:
                    res = this.resolveProgram(ParamMap.fromUri(this.uri), sURI, urlIds) != 0;
                    break;
                case 4:
                    res = this.resolvePackage(ParamMap.fromUri(this.uri), sURI, urlIds) != 0;
                    break;
                case 5:
                    res = this.resolveGuide(ParamMap.fromUri(this.uri), sURI, urlIds) != 0;
                    break;
                case 6:
                    res = this.resolveCard(ParamMap.fromUri(this.uri), sURI, urlIds);
                    break;
                case 7:
                    res = this.resolveImages(ParamMap.fromUri(this.uri), sURI, urlIds);
                    break;
                // Types 8 to 10 have no resolver and are reported invalid.
                default:
                    res = false;
            }

            return res;
        }
    }

    private int resolveGuide(ParamMap basicParams, String sURI, UrlIds urlIds) {
        int browid = 0;
        // Resolves and records the parent package and program first; its return value is ignored,
        // so a missing package does not stop the guide.
        this.resolvePackage(basicParams, null, urlIds);
        if (JGTextManager.isNullOrEmpty(sURI)) {
            sURI = basicParams.getStringOrDefault("guide", null);
        }

        if (urlIds != null || !JGTextManager.isNullOrEmpty(sURI)) {
            int id;
            if (urlIds != null && JGTextManager.isNullOrEmpty(sURI)) {
                id = urlIds.getGuideId();
            } else {
                id = Integer.parseInt(sURI);
            }

            // Any non-zero state records the guide, but only state 2 returns its id. State 1 sets
            // guideOnly and returns 0, so a showguide link in state 1 is invalid yet flagged
            // guide-only. With neither a string nor urlIds, guideOnly keeps its previous value.
            int state = RouteCache.getStateFor(id);
            if (state != 0) {
                this.params.put("guide", String.valueOf(id));
            }

            if (state == 2) {
                browid = id;
                this.guideOnly = false;
            } else {
                this.guideOnly = state == 1;
            }
        }

        return browid;
    }

    /**
     * Needs a guide in state 2. A missing or -1 "type" is derived from the card. An explicit type
     * must still pass PoiCard.exists. Succeeds only when the type ends up other than -1.
     */
    private Boolean resolveCard(ParamMap basicParams, String sURI, UrlIds urlIds) {
        // The card lookup is scoped to the guide id returned here.
        int browid = this.resolveGuide(basicParams, null, urlIds);
        int type;
        if (browid != 0) {
            if (JGTextManager.isNullOrEmpty(sURI)) {
                sURI = basicParams.getStringOrDefault("card", null);
            }

            if (JGTextManager.isNullOrEmpty(sURI)) {
                return false;
            }

            type = basicParams.getInt("type", -1);
            if (!JGTextManager.isNullOrEmpty(sURI)) {
                if (type == -1) {
                    type = PoiCard.findViewType(sURI, browid);
                } else if (!PoiCard.exists(sURI, browid)) {
                    return false;
                }

                // Card and type are recorded even when the derived type is -1, in which case the
                // method still reports failure.
                this.params.put("type", String.valueOf(type));
                this.params.put("card", sURI);
                return type != -1;
            }
        }

        return false;
    }

    private Boolean resolveImages(ParamMap basicParams, String sURI, UrlIds urlIds) {
        int guid = this.resolveGuide(basicParams, null, urlIds);
        if (guid != 0) {
            if (JGTextManager.isNullOrEmpty(sURI)) {
                sURI = basicParams.getStringOrDefault("image", null);
            }

            if (!JGTextManager.isNullOrEmpty(sURI)) {
                // Ids are lowercased, split on commas and kept in order only if the guide has that
                // image: for a,B,c with just b present, params gets images=b and the result is
                // true; with none present an empty string is stored and the result is false.
                String[] vids = sURI.toLowerCase().split(",");
                StringBuilder validVids = new StringBuilder();

                for (String vid : vids) {
                    if (PoiImageCard.hasImage(vid, guid)) {
                        if (validVids.length() > 0) {
                            validVids.append(",");
                        }

                        validVids.append(vid);
                    }
                }

                this.params.put("images", validVids.toString());
                return validVids.length() > 0;
            }
        }

        return false;
    }

    private void reset() {
        this.resolved = false;
        this.params = null;
        // A null URI gives type -1, so resolve() fails without touching it.
        this.type = this.uri != null ? this.typeOf(this.uri.getScheme()) : -1;
    }

    public Uri getUri() {
        return this.uri;
    }

    public boolean valid(UrlIds urlIds) {
        return this.valid(urlIds, false);
    }

    public boolean valid(UrlIds urlIds, boolean force) {
        // Resolution runs at most once per invalidate() unless force is set; later calls return
        // the cached result even if urlIds differs.
        if (force || !this.resolved) {
            this.valid = this.resolve(urlIds);
            this.resolved = true;
        }

        return this.valid;
    }

    public int getType() {
        return this.type;
    }

    public ParamMap getParams() {
        return this.params;
    }

    public boolean isGuideOnly() {
        return this.guideOnly;
    }

    public int describeContents() {
        return 0;
    }

    private int resolvePackage(ParamMap basicParams, String sURI, UrlIds urlIds) {
        // Records the program as a side effect without gating the package; passing null means the
        // program comes only from the query or urlIds.
        this.resolveProgram(basicParams, null, urlIds);
        if (JGTextManager.isNullOrEmpty(sURI)) {
            sURI = basicParams.getStringOrDefault("package", null);
        }

        if (urlIds != null || !JGTextManager.isNullOrEmpty(sURI)) {
            int id;
            if (urlIds != null && JGTextManager.isNullOrEmpty(sURI)) {
                id = urlIds.getPackageId();
            } else {
                id = Integer.parseInt(sURI);
            }

            // Only ids Area accepts are recorded and returned; otherwise 0 signals failure.
            if (Area.isValidPackageId(id)) {
                this.params.put("package", String.valueOf(id));
                return id;
            }
        }

        return 0;
    }

    public void invalidate() {
        // Clears only the cache flag; params and type stay until the next valid() call resolves
        // again.
        this.resolved = false;
    }

    public String getUrlString() {
        return this.urlString;
    }

    public String getHostAndPath() {
        String path = this.uri.getPath();
        return path != null ? this.uri.getHost() + path : this.uri.getHost();
    }

    public void writeToParcel(Parcel dest, int flags) {
        // Field order must match the Parcel constructor exactly, and the two flags are written
        // only when resolved.
        dest.writeInt(this.type);
        dest.writeByte((byte)(this.resolved ? 1 : 0));
        if (this.resolved) {
            dest.writeByte((byte)(this.valid ? 1 : 0));
            dest.writeByte((byte)(this.guideOnly ? 1 : 0));
        }

        dest.writeValue(this.urlString);
        // The constructor reads this count as the string array length, so it must equal the length
        // toArray returns.
        dest.writeInt(this.params != null ? this.params.size() * 2 : 0);
        if (this.params != null && this.params.size() > 0) {
            dest.writeStringArray(this.params.toArray());
        }

    }
}
