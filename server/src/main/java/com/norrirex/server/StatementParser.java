/*
 * Classifies one SQL command string, or a batch split into commands, into statement objects tied
 * to a session. parseStatement trims the text, strips comments, then tries a fixed chain of
 * case-insensitive patterns where the first match wins and anything unmatched becomes an
 * UnsupportedStatement naming its first word. DECLARE and OPEN re-enter parseStatement on the
 * query after their cursor clause and accept it only when it parses as a SELECT. Every SELECT is
 * passed to the modifier set through setSelectStatementModifier, so that setter must be called
 * before any SELECT is parsed.
 */
package com.norrirex.server;

import com.norrirex.jdbc.SQLUtils;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class StatementParser
{
  /**
   * Stays null until the setter is called; parseStatement calls modify on it without a null check.
   */
  private ISelectStatementModifier selectStmtMod = null;
  public void setSelectStatementModifier(ISelectStatementModifier selectStmtMod)
  {
    this.selectStmtMod = selectStmtMod;
  }

  /**
   * Used with lookingAt, so only the start of the query must match; group 1 is the leading keyword
   * reported as the unsupported reason.
   */
  private static final Pattern UNSUPPORTED_STMT_P                = Pattern.compile("^(create|alter|insert|update|delete|truncate|drop)(?:\\s.)?", Pattern.CASE_INSENSITIVE | Pattern.DOTALL);

  /**
   * Group 1 holds the optional isolation or access mode, e.g. "begin work read only" gives "read
   * only"; it is null when no mode is given.
   */
  private static final Pattern BEGIN_P                           = Pattern.compile("^begin(?:\\s+(?:work|transaction))?(?:\\s+(serializable|repeatable\\s+read|read\\s+committed|read\\s+uncommitted|read\\s+write|read\\s+only|(?:not\\s+)?deferrable))?$",  Pattern.CASE_INSENSITIVE | Pattern.DOTALL);
  private static final Pattern START_P                           = Pattern.compile("^start(?:\\s+transaction)?(?:\\s+(serializable|repeatable\\s+read|read\\s+committed|read\\s+uncommitted|read\\s+write|read\\s+only|(?:not\\s+)?deferrable))?$", Pattern.CASE_INSENSITIVE | Pattern.DOTALL);
  private static final Pattern COMMIT_P                          = Pattern.compile("^commit(?:\\s+(?:work|transaction))?$",  Pattern.CASE_INSENSITIVE | Pattern.DOTALL);
  /**
   * Group 1 is the savepoint name, either a word or a double-quoted name in which "" stands for
   * one quote.
   */
  private static final Pattern ROLLBACK_P                        = Pattern.compile("^rollback(?:\\s+(?:work|transaction))?(?:\\s+to\\s+(?:savepoint\\s+)?((?:\\w+)|\"(?:(?:\"\")|(?:[^\"]))*\"))?$", Pattern.CASE_INSENSITIVE | Pattern.DOTALL);
  private static final Pattern SAVEPOINT_P                       = Pattern.compile("^savepoint\\s+((?:\\w+)|\"(?:(?:\"\")|(?:[^\"]))*\")$", Pattern.CASE_INSENSITIVE | Pattern.DOTALL);
  /**
   * Group 1 is the optional SAVEPOINT keyword, so the name is in group 2.
   */
  private static final Pattern RELEASE_P                         = Pattern.compile("^release\\s+(savepoint\\s+)?((?:\\w+)|\"(?:(?:\"\")|(?:[^\"]))*\")$", Pattern.CASE_INSENSITIVE | Pattern.DOTALL);
  /**
   * Matches single- or double-quoted literals that allow backslash escapes; replacing them keeps
   * an "into" inside a string from looking like SELECT INTO.
   */
  private static final Pattern DEQUOTE_P                         = Pattern.compile("'(?:[^'\\\\]*(?:\\\\.[^'\\\\]*)*)'|\"(?:[^\"\\\\]*(?:\\\\.[^\"\\\\]*)*)\"", Pattern.CASE_INSENSITIVE | Pattern.DOTALL);
  private static final Pattern SELECT_P                          = Pattern.compile("^select\\s",  Pattern.CASE_INSENSITIVE | Pattern.DOTALL);
  /**
   * Applied to the dequoted and parenthesis-padded text, so "select (a)into t" becomes "select  (
   * a )  into t" and matches.
   */
  private static final Pattern SELECT_INTO_P                     = Pattern.compile("^select\\s.+\\sinto\\s",  Pattern.CASE_INSENSITIVE | Pattern.DOTALL); 
  private static final Pattern SET_P                             = Pattern.compile("^set\\s+.+",  Pattern.CASE_INSENSITIVE | Pattern.DOTALL);
  private static final Pattern SHOW_P                            = Pattern.compile("^show\\s+((?:\\w+)|\"(?:(?:\"\")|(?:[^\"]))*\")$", Pattern.CASE_INSENSITIVE | Pattern.DOTALL);

  /**
   * Groups: 1 cursor name, 2 optional SCROLL or NO SCROLL, 3 parameter list allowing one nested
   * level of parentheses, 4 hold option, 5 the FOR keyword; the refcursor branch has no FOR, so
   * group 5 is null there.
   */
  private static final Pattern DECLARE_P                         = Pattern.compile("^declare\\s+((?:\\w+)|\"(?:(?:\"\")|(?:[^\"]))*\")\\s+" + 
                                                                                   "((?:no\\s+)?scroll\\s+)?(?:refcursor|cursor\\s+(?:\\(((?:[^()]*|\\([^()]*\\))*)\\))?\\s*" +
                                                                                   "((?:with|without)\\s+hold\\s+)?(for)\\s+)", Pattern.CASE_INSENSITIVE | Pattern.DOTALL); //group(5)

  /**
   * Groups: 1 cursor name, 2 scroll option, 3 parameter list, 4 the optional FOR keyword.
   */
  private static final Pattern OPEN_P                            = Pattern.compile("^open\\s+((?:\\w+)|\"(?:(?:\"\")|(?:[^\"]))*\")(?:\\s+((?:no\\s+)?scroll))?(?:\\s*\\(((?:[^()]*|\\([^()]*\\))*)\\))?\\s*(for)?",  Pattern.CASE_INSENSITIVE | Pattern.DOTALL); // group(4?) : for execute is not supported
  /**
   * The count has at most nine digits, so Integer.parseInt cannot overflow; 999999999 is the
   * largest value it accepts. A direction word is one followed by a count, FROM or IN, so in
   * "fetch prior from c" it is not taken as the cursor name.
   */
  private static final Pattern FETCH_P                           = Pattern.compile("^fetch\\s+(?:(?!(?:\\d{1,9}|ALL|from|in)\\s)(\\w+)\\s+(?=(?:\\d{1,9}|ALL|from|in)\\s))?(?:(\\d{1,9}|ALL)\\s+)?(?:from\\s+|in\\s+)?((?:\\w+)|\"(?:(?:\"\")|(?:[^\"]))*\")",  Pattern.CASE_INSENSITIVE | Pattern.DOTALL);
  private static final Pattern CLOSE_P                           = Pattern.compile("^close\\s+((?:\\w+)|\"(?:(?:\"\")|(?:[^\"]))*\")$",  Pattern.CASE_INSENSITIVE | Pattern.DOTALL);
  private static final Pattern DEALLOCATE_P                      = Pattern.compile("^deallocate\\s+(?:prepare\\s+)?((?:\\w+)|\"(?:(?:\"\")|(?:[^\"]))*\")$",  Pattern.CASE_INSENSITIVE | Pattern.DOTALL);
  private static final Pattern DISCARD_P                         = Pattern.compile("^discard\\s+(all|plans|temp|temporary)$",  Pattern.CASE_INSENSITIVE | Pattern.DOTALL);

  /**
   * The order of checks matters, since a query is given the type of the first pattern that fits
   * it.
   */
  public final AStatement parseStatement(ASession session, String query) throws SQLException {
    query = query.trim();
    query = SQLUtils.removeComments(query);

    Matcher m = UNSUPPORTED_STMT_P.matcher(query);

    // Runs before the empty check, so an empty query reaches only the length test below.
    if (m.lookingAt())
      return new UnsupportedStatement(session, query, m.group(1));

    // A query made only of comments or whitespace ends up empty here.
    if (query.length() == 0)
      return new EmptyStatement(session);
    
    m = BEGIN_P.matcher(query);
    // matches() needs the whole query to fit, so any extra trailing text falls through to later
    // checks.
    if (m.matches())
      return new BeginStatement(session, query, m.group(1));
    
    m = START_P.matcher(query);
    if (m.matches())
      return new StartStatement(session, query, m.group(1));
    
    m = COMMIT_P.matcher(query);
    if (m.matches())
      return new CommitStatement(session, query);
    
    m = ROLLBACK_P.matcher(query);
    if (m.matches())
      return new RollbackStatement(session, query, m.group(1));
    
    m = SAVEPOINT_P.matcher(query);
    if (m.matches()) 
      return new SavepointStatement(session, query, m.group(1));
        
    m = RELEASE_P.matcher(query);
    if (m.matches()) 
      return new ReleaseStatement(session, query, m.group(2));
    
    m = SELECT_P.matcher(query);
    if (m.lookingAt()) {
      // Literals become "nv" and parentheses get spaces around them, so SELECT_INTO_P sees "into"
      // as a separate word.
      String str = DEQUOTE_P.matcher(query).replaceAll("nv");
      str = str.replaceAll("\\(", " ( ").replaceAll("\\)", " ) ");
      m = SELECT_INTO_P.matcher(str);
      if(m.lookingAt()) {
        return new UnsupportedStatement(session, query, "SELECT INTO");
      }    
      SelectStatement selectStmt = new SelectStatement(session, query);
      // The modifier may change the statement before it is returned.
      selectStmtMod.modify(selectStmt);
      return selectStmt;
    }
    
    m = SET_P.matcher(query);
    if (m.matches())
      return new SetStatement(session, query);
    
    m = SHOW_P.matcher(query);
    if (m.matches())
      return new ShowStatement(session, query, SQLUtils.removeDoubleQuotes(m.group(1)));
    
    m = DECLARE_P.matcher(query);
    if (m.lookingAt()) {
      String cursorName = SQLUtils.removeDoubleQuotes(m.group(1));
      
      // Only plain SCROLL is rejected; NO SCROLL passes on.
      if(m.group(2)!=null && m.group(2).trim().equalsIgnoreCase("scroll")) {
        return new UnsupportedStatement(session, query, "declare cursor scroll");      
      }
      
      // lookingAt starts at index 0, so the match length is where the query after FOR begins, e.g.
      // "declare c cursor for select 1" leaves "select 1".
      String selectQuery = (m.group(5)==null) ? null : query.substring(m.group().length()).trim();
      /* DECLARE CURSOR FOR QUERY is required. Group(5) is the FOR reminder */
      if (selectQuery==null || selectQuery.length()==0) {
        return new UnsupportedStatement(session, query, "query is not defined in declare cursor statement");      
      }    
      // The inner query goes through the whole chain again, so SELECT INTO and modifier rules
      // apply to it as well.
      AStatement subStmt = parseStatement(session, selectQuery);
      if (! subStmt.getType().equals(AStatement.Type.SELECT)) {
        return new UnsupportedStatement(session, query, "declare cursor for " + selectQuery.split(" ")[0]);
      }
      //cursor name, select statement, parameters
      return new DeclareStatement(session, query, cursorName, (SelectStatement) subStmt, m.group(3)); 
    }
    
    m = OPEN_P.matcher(query);
    if(m.lookingAt())
    {
      String cursorName = SQLUtils.removeDoubleQuotes(m.group(1));
      // Taken even without FOR, so "open c" leaves an empty remainder that must still parse as a
      // SELECT to be accepted.
      String selectQuery = query.substring(m.group().length()).trim();
      
      if(m.group(2)!=null && m.group(2).trim().equalsIgnoreCase("scroll")) {
        return new UnsupportedStatement(session, query, "open cursor scorll");      
      }
      // EXECUTE is rejected only when FOR was present and the remainder begins with "EXECUTE " in
      // any case.
      if(m.group(4)!=null && selectQuery.toUpperCase().startsWith("EXECUTE ")) {
        return new UnsupportedStatement(session, query, "open cursor for execute");      
      }
      AStatement subStmt = parseStatement(session, selectQuery);
      if (! subStmt.getType().equals(AStatement.Type.SELECT)) {
        return new UnsupportedStatement(session, query, "declare cursor for " + selectQuery.split(" ")[0]);
      }
      //cursor name, select statement , parameters
      return new OpenStatement(session, query, cursorName, (SelectStatement) subStmt, m.group(3));
      
    }
    
    //FETCH [ direction { FROM | IN } ] cursor_name
    //where direction can be empty or one of:
    //NEXT
    //PRIOR
    //FIRST
    //LAST
    //ABSOLUTE count
    //RELATIVE count
    //count
    //ALL
    //FORWARD
    //FORWARD count
    //FORWARD ALL
    //BACKWARD
    //BACKWARD count
    //BACKWARD ALL
    m = FETCH_P.matcher(query);
    // Group 1 direction, group 2 count, group 3 cursor name.
    if (m.lookingAt())
    {
      String cursorName = SQLUtils.removeDoubleQuotes(m.group(3));
      
      // A missing direction means forward and a missing count means all, e.g. "fetch 5 c" gives
      // forward and 5, "fetch c" gives forward and all.
      String dir = m.group(1)==null ? "forward" : m.group(1).trim().toLowerCase();
      String count = m.group(2)==null ? "all" : m.group(2).trim().toLowerCase();
     
      // Only forward passes, so NEXT, PRIOR, ABSOLUTE, BACKWARD and the rest all become
      // unsupported.
      if(dir!=null && !dir.equals("forward")) //i.e. not supported directions
        return new UnsupportedStatement(session, query, "fetch " + dir);
      
      // ALL maps to 0, so "fetch all c" and "fetch 0 c" produce the same count.
      return new FetchStatement(session, query, cursorName, count.equals("all") ? 0 : Integer.parseInt(count));
    }
      
    m = CLOSE_P.matcher(query);
    if (m.matches())
      return new CloseStatement(session, query, SQLUtils.removeDoubleQuotes(m.group(1)));

    m = DEALLOCATE_P.matcher(query);
    if (m.matches())
      return new DeallocateStatement(session, query, SQLUtils.removeDoubleQuotes(m.group(1)));

    m = DISCARD_P.matcher(query);
    if (m.matches())
      return new DiscardStatement(session, query, m.group(1));
    
    // Falls back to the first whitespace-separated word as the unsupported reason.
    return new UnsupportedStatement(session, query, query.trim().split("\\s")[0]);
  }

  List<AStatement> parseStatements(ASession session, String queries) throws SQLException
  {
    List<AStatement> stmts = new ArrayList<>();

    // Comments are removed before splitting so delimiters inside comments cannot split a
    // statement; each piece is parsed in order.
    queries = SQLUtils.removeComments(queries);

    for (String s : SQLUtils.splitStatements(queries))
      stmts.add(parseStatement(session, s));

    return stmts;
  }
}
