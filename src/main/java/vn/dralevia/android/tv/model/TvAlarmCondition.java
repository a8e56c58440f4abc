/*
 * Represents one saved alarm search condition and its line in the condition file. parse reads a
 * tab-separated line, and toString writes the same nine columns back in the same order.
 * SearchUrlBuilder reads the public fields directly to build request parameters. There are two
 * orderings: compareTo puts enabled conditions first and then sorts by content, while compare
 * ignores the enable flag and checks the fields in a different order.
 */
package vn.dralevia.android.tv.model;

import java.text.ParseException;
import java.util.Comparator;
import java.util.SortedSet;
import java.util.TreeSet;

/**
 * 特盛アラーム検索条件
 *
 */
public class TvAlarmCondition implements Comparable<TvAlarmCondition>,
        Comparator<TvAlarmCondition> {
    /**
     * Starts null until parse or a caller sets it; compare, compareTo and hashCode call methods on
     * it.
     */
    public String word;
    /**
     * A TreeSet keeps ids unique and ascending, which areaIdsString and the element-by-element
     * comparisons rely on.
     */
    public final SortedSet<Integer> areaIds = new TreeSet<Integer>();
    /**
     * Only the value 1 counts as enabled when SearchUrlBuilder collects conditions.
     */
    public int enable = 1; //default Enable
    /**
     * The string fields start empty rather than null, so the comparisons and hashCode can call
     * methods on them.
     */
    public String genreId="";
    public String exactly="";
    public String exclude="";
    public String conditions="";
    public String excludeSt="";
    public String excludeDay="";

    /**
     * Computes representing of area identifiers.
     */
    private String areaIdsString() {
        // Ids {13, 1} are written as "1,13".
        StringBuffer buf = new StringBuffer();
        for (Integer n : areaIds) {
            if (buf.length() > 0) {
                buf.append(",");
            }
            buf.append(Integer.toString(n));
        }
        return buf.toString();
    }

    /**
     * This will decode a section with escape character.
     * 
     * @param str
     */
    private static String decodeSection(String str) {
        // %09 is replaced before %25, so an encoded "%2509" decodes to the literal text "%09"
        // rather than a tab.
        return (str == null) ? "" : str.replace("%09", "\t").replace("%25", "%");
    }

    /**
     * This will encode a section with escape character.
     * 
     * @param str
     */
    private static String encodeSection(String str) {
        // % is escaped first so the %09 written for tabs is not escaped again; a tab between a and
        // b becomes "a%09b".
        return (str == null) ? "" : str.replace("%", "%25").replace("\t", "%09");
    }

    /**
     * Parses line on condition file.
     */
    public static TvAlarmCondition parse(String line) throws ParseException {
        // String.split drops trailing empty strings, so a line whose last columns were written
        // empty comes back shorter, and those fields keep their empty defaults.
        String[] field = line.split("\t");
        if (field.length < 2) {
            throw new ParseException("Illegal separator(HT) count", 0);
        }
        TvAlarmCondition cond = new TvAlarmCondition();
        cond.word = decodeSection(field[0]);
        // Every comma-separated token must be an integer; an empty area column splits into one
        // empty token and fails with ParseException.
        for (String token : field[1].split(",")) {
            try {
                cond.areaIds.add(Integer.valueOf(token));
            } catch (NumberFormatException e) {
                throw new ParseException("Area ID parse error(" + token, 0);
            }
        }
        
        // A non-numeric enable column throws NumberFormatException, which parse does not convert.
        if(field.length > 2 && field[2] != null)
        	cond.enable = Integer.parseInt(field[2]);
        
        // Columns 3 to 8 are copied as they are; only the word column is unescaped.
        if(field.length > 3 && field[3] != null)
        	cond.genreId=field[3];
        
        if(field.length > 4 && field[4] != null)
        	cond.exactly=field[4];
        
        if(field.length > 5 && field[5] != null)
        	cond.exclude=field[5];
        
        if(field.length > 6 && field[6] != null)
        	cond.conditions=field[6];
        
        if(field.length > 7 && field[7] != null)
        	cond.excludeSt=field[7];
        
        if(field.length > 8 && field[8] != null)
        	cond.excludeDay=field[8];

        return cond;
    }

    /**
     * Returns 1 if either argument is null. Otherwise it orders by word, number of areas, areas
     * pairwise, then genreId, exactly, conditions, exclude, excludeSt and excludeDay; enable plays
     * no part.
     */
    public int compare(TvAlarmCondition first, TvAlarmCondition other) {
        if (first == null || other == null) {
            return 1;
        } else if (!first.word.equals(other.word)) {
            return first.word.compareTo(other.word);
        } else if (first.areaIds.size() != other.areaIds.size()) {
            return first.areaIds.size() - other.areaIds.size();
        } else {
            // Equal set sizes let one index walk both arrays, and the sets iterate ascending, so
            // the first differing id decides.
            Integer[] mine = first.areaIds.toArray(new Integer[0]);
            Integer[] others = other.areaIds.toArray(new Integer[0]);
            for (int i = 0; i < mine.length; ++i) {
                if (mine[i].intValue() != others[i].intValue()) {
                    return mine[i] - others[i];
                }
            }
            if (!first.genreId.equals(other.genreId)) {
                return first.genreId.compareTo(other.genreId);
            } else if(!first.exactly.equals(other.exactly)){
                return first.exactly.compareTo(other.exactly);
            } else if(!first.conditions.equals(other.conditions)){
                return first.conditions.compareTo(other.conditions);
            } else if(!first.exclude.equals(other.exclude)){
                return first.exclude.compareTo(other.exclude);
            } else if(!first.excludeSt.equals(other.excludeSt)){
                return first.excludeSt.compareTo(other.excludeSt);
            } else {
                return first.excludeDay.compareTo(other.excludeDay);
            } 
        }
    }

    /** 検索語でソートする */
    public int compareTo(TvAlarmCondition obj) {
        if (obj == null) {
            throw new NullPointerException();
        }
        
        /* エーリアでソートする */
        int val =0;
        // obj.enable - enable puts enabled conditions before disabled ones: this enabled (1)
        // against obj disabled (0) gives -1.
        val= obj.enable-enable;
        if (val == 0) {
          val = word.compareTo(obj.word);
        if (val == 0) {
          if (areaIds.size() != obj.areaIds.size()) {
            val = areaIds.size() - obj.areaIds.size();
          }else {
            Integer[] mine = areaIds.toArray(new Integer[0]);
            Integer[] others = obj.areaIds.toArray(new Integer[0]);
            // Returns at the first differing area id; ties fall through to the text fields, here
            // in the order exactly, conditions, exclude, genreId, excludeSt, excludeDay.
            for (int i = 0; i < mine.length; ++i) {
              if (mine[i].intValue() != others[i].intValue()) {
                val = mine[i] - others[i];
                return val;
              }
            }
            
            val=exactly.compareTo(obj.exactly);
            if(val== 0){
              val=conditions.compareTo(obj.conditions);
              if(val==0){
                val=exclude.compareTo(obj.exclude);
                if(val==0){
                  val=genreId.compareTo(obj.genreId);
                  if(val==0){
                    val=excludeSt.compareTo(obj.excludeSt);
                    if(val==0){
                      val=excludeDay.compareTo(obj.excludeDay);
                    }
                    
                  }
                }
              }
            }
            
          }
        }
      }

      return val;
    }

    /**
     * {@inheritDoc}
     * 
     * @see Object#hashCode
     */
    @Override
    public int hashCode() {
        // Mixes word, areaIds, genreId, exactly, exclude and conditions with the 17/31 scheme;
        // enable, excludeSt and excludeDay are not included.
        int h = 17;
        h = h * 31 + this.word.hashCode();
        h = h * 31 + this.areaIds.hashCode();
        h = h * 31 + this.genreId.hashCode();
        h = h * 31 + this.exactly.hashCode();
        h = h * 31 + this.exclude.hashCode();
        h = h * 31 + this.conditions.hashCode();
        return h;
    }

    /**
     * {@inheritDoc}
     * 
     * @see Object#toString
     */
    @Override
    public String toString() {
        // Columns follow parse's order: word, areas, enable, genreId, exactly, exclude,
        // conditions, excludeSt, excludeDay. Only word goes through encodeSection.
        StringBuffer buf = new StringBuffer();
        buf.append(encodeSection(word));
        buf.append(COLUMN_SEPARATOR);
        buf.append(areaIdsString());
        buf.append(COLUMN_SEPARATOR);
        buf.append(enable);
        buf.append(COLUMN_SEPARATOR);
        buf.append(genreId);
        buf.append(COLUMN_SEPARATOR);
        buf.append(exactly);
        buf.append(COLUMN_SEPARATOR);
        buf.append(exclude);
        buf.append(COLUMN_SEPARATOR);
        buf.append(conditions);
        buf.append(COLUMN_SEPARATOR);
        buf.append(excludeSt);
        buf.append(COLUMN_SEPARATOR);
        buf.append(excludeDay);
        return buf.toString();
    }

    /** 列区切り */
    private static final String COLUMN_SEPARATOR = "\t";
}
