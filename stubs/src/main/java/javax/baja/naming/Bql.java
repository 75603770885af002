// Stand-in for the Niagara framework's BQL: "select cols from module:Type [stop] [where expr]" over a component's
// descendants; expr is paths, 'string'/true/false literals, = and !=, and, or, parentheses.
package javax.baja.naming;

import com.tridium.data.BDataRow;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import javax.baja.collection.Column;
import javax.baja.collection.ColumnList;
import javax.baja.collection.TableCursor;
import javax.baja.data.BIDataTable;
import javax.baja.data.BIDataValue;
import javax.baja.sys.BBoolean;
import javax.baja.sys.BComplex;
import javax.baja.sys.BComponent;
import javax.baja.sys.BObject;
import javax.baja.sys.BString;
import javax.baja.sys.BValue;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;

final class Bql extends BObject implements BIDataTable<BDataRow>
{
  private static final Pattern SELECT = Pattern.compile("\\s*select\\s+(.+?)\\s+from\\s+(\\S+)(\\s+stop)?(?:\\s+where\\s+(.*))?\\s*",
    Pattern.CASE_INSENSITIVE | Pattern.DOTALL);
  private static final Pattern TOKEN = Pattern.compile("\\s*('[^']*'|\\(|\\)|!=|=|[^\\s()=!]+)");

  static Bql query(BComponent base, String body)
  {
    Matcher m = SELECT.matcher(body);
    if (!m.matches()) throw new UnresolvedException("bql:" + body);
    Bql t = new Bql();
    for (String c : m.group(1).split(",")) t.columns.add(new Column(c.trim()));
    Type type = Sys.getType(m.group(2));
    List<String> tokens = new ArrayList<>();
    if (m.group(4) != null)
    {
      Matcher tm = TOKEN.matcher(m.group(4));
      while (tm.find()) tokens.add(tm.group(1));
    }
    for (BComponent c : base.getChildComponents()) t.search(c, type, m.group(3) != null, tokens);
    return t;
  }

  private void search(BComponent c, Type type, boolean stop, List<String> where)
  {
    boolean match = c.getType().is(type) && (where.isEmpty() || truth(new Expr(where, c).or()));
    if (match)
    {
      Map<String, BIDataValue> cells = new LinkedHashMap<>();
      for (Column col : columns) cells.put(col.getName(), toData(value(c, col.getName())));
      rows.add(new BDataRow(cells));
      if (stop) return;
    }
    for (BComponent k : c.getChildComponents()) search(k, type, stop, where);
  }

  static Object value(BComplex c, String path)
  {
    if (path.equals("slotPath")) return c.getSlotPath().toString();
    if (path.equals("name")) return c.getName();
    if (path.equals("displayName")) return c.getDisplayName(null);
    Object cur = c;
    for (String n : path.split("\\."))
    {
      if (!(cur instanceof BComplex)) return null;
      cur = ((BComplex)cur).get(n);
    }
    return cur;
  }

  private static BIDataValue toData(Object v)
  {
    if (v instanceof BIDataValue) return (BIDataValue)v;
    return BString.make(v == null ? "" : v.toString());
  }

  static boolean truth(Object v)
  {
    return v instanceof Boolean ? (Boolean)v : v instanceof BBoolean && ((BBoolean)v).getBoolean();
  }

  /** Recursive descent over the where tokens. */
  private static final class Expr
  {
    Expr(List<String> tokens, BComponent c) { this.tokens = tokens; this.c = c; }

    Object or()
    {
      boolean r = truth(and());
      while (peek("or")) { i++; r = truth(and()) | r; }
      return r;
    }

    Object and()
    {
      boolean r = truth(cmp());
      while (peek("and")) { i++; r = truth(cmp()) & r; }
      return r;
    }

    /**
     * Only = and != compare here, and they test whether the two sides' string forms are equal, so
     * 'true' = true holds; real BQL also has <, >, <=, >= and like.
     */
    Object cmp()
    {
      Object left = atom();
      if (peek("=") || peek("!="))
      {
        boolean eq = tokens.get(i++).equals("=");
        Object right = atom();
        boolean same = String.valueOf(left).equals(String.valueOf(right));
        return eq == same;
      }
      return left;
    }

    Object atom()
    {
      String t = tokens.get(i++);
      if (t.equals("(")) { Object r = or(); i++; return r; }
      if (t.startsWith("'")) return t.substring(1, t.length() - 1);
      if (t.equals("true") || t.equals("false")) return Boolean.valueOf(t);
      if (t.equals("not")) return !truth(atom());
      Object v = value(c, t);
      return v instanceof BValue && !(v instanceof BBoolean) ? v.toString() : v;
    }

    boolean peek(String s) { return i < tokens.size() && tokens.get(i).equalsIgnoreCase(s); }

    private final List<String> tokens;
    private final BComponent c;
    private int i;
  }

  public ColumnList getColumns() { return new ColumnList(columns); }

  public TableCursor<BDataRow> cursor()
  {
    return new TableCursor<BDataRow>()
    {
      public boolean next() { return ++i < rows.size(); }
      public BDataRow get() { return rows.get(i); }
      public BIDataValue cell(Column col) { return rows.get(i).cell(col); }
      public Iterator<BDataRow> iterator() { return rows.subList(i + 1, rows.size()).iterator(); }
      private int i = -1;
    };
  }

  public Type getType() { return TYPE; }
  public static final Type TYPE = Sys.loadType(Bql.class);

  private final List<Column> columns = new ArrayList<>();
  private final List<BDataRow> rows = new ArrayList<>();
}
