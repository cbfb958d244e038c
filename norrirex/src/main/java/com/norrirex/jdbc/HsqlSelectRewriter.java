/*
 * Rewrites a parsed SELECT for HSQLDB by handing an expression callback and the body to
 * SQLUtils.rewriteExpression. The same body object comes back modified. The callback reshapes
 * functions, EXTRACT fields, CAST types, LIKE expressions, JDBC parameters and DATE + TIME
 * additions. Each branch either edits the node in place and returns it or returns a new node built
 * around it. Unsupported date parts and EXTRACT fields raise SQLException.
 */
package com.norrirex.jdbc;

import java.sql.SQLException;
import java.sql.Types;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;

import net.sf.jsqlparser.expression.AJdbcParameter;
import net.sf.jsqlparser.expression.CastExpression;
import net.sf.jsqlparser.expression.DoubleValue;
import net.sf.jsqlparser.expression.Expression;
import net.sf.jsqlparser.expression.ExtractExpression;
import net.sf.jsqlparser.expression.Function;
import net.sf.jsqlparser.expression.Keyword;
import net.sf.jsqlparser.expression.LongValue;
import net.sf.jsqlparser.expression.Parenthesis;
import net.sf.jsqlparser.expression.StringValue;
import net.sf.jsqlparser.expression.operators.arithmetic.Addition;
import net.sf.jsqlparser.expression.operators.arithmetic.Division;
import net.sf.jsqlparser.expression.operators.relational.ExpressionList;
import net.sf.jsqlparser.expression.operators.relational.LikeExpression;
import net.sf.jsqlparser.schema.Column;
import net.sf.jsqlparser.statement.create.table.ColDataType;
import net.sf.jsqlparser.statement.select.SelectBody;

public class HsqlSelectRewriter extends ASelectRewriter {

    /**
     * EXTRACT field names that pass through unchanged; any other name is mapped below or rejected.
     */
    private static final HashSet<String> EXTRACT_SIMPLE_TIME_PARTS = new HashSet<>(Arrays.asList("YEAR", "QUARTER", "MONTH",
            "DAY", "HOUR", "MINUTE", "SECOND", "WEEK_OF_YEAR", "DAY_OF_YEAR", "DAY_OF_MONTH", "DAY_OF_WEEK", "TIMEZONE_HOUR", "TIMEZONE_MINUTE",
            "SECONDS_SINCE_MIDNIGHT", "DAY_NAME", "MONTH_NAME"));

    /**
     * Character cast types that receive a default length of 8000 when cast without one.
     */
    private static final List<String> CHARACTERS = Arrays.asList("CHAR", "VARCHAR", "NCHAR", "NVARCHAR");

    /**
     * Exact numeric cast types that default to precision 18 and scale 0 when cast without
     * arguments.
     */
    private static final List<String> DECIMALS = Arrays.asList("DECIMAL", "NUMERIC");

    /**
     * Works in place: the returned SelectBody is the argument itself, and any SQLException from
     * the callback propagates.
     */
    public SelectBody rewrite(SelectBody sBody) throws SQLException {
        SQLUtils.rewriteExpression(new AExpressionRewriter() {
            public Expression rewrite(Expression expr) throws SQLException {
                // A null expression passes through as null.
                if (expr == null)
                    return null;

                if (expr instanceof Function) {
                    Function f = (Function) expr;
                    // Function names are compared case-insensitively; a node keeps its own
                    // spelling unless a branch renames it.
                    String fn = f.getName().toUpperCase();

                    if (fn.equals("CURRENT_DATE") || fn.equals("CURRENT_TIME") || fn.equals("CURRENT_TIMESTAMP")) {
                        // Rendered as a keyword, without round brackets.
                        return new Keyword(fn);
                    } else if (fn.equals("CONVERT")) { // Convert always has first argument col_type and the second arg column to be converted.
                        // The second argument must be a Column node, or the cast throws
                        // ClassCastException. A type name parsed as the column SQL_NCHAR is
                        // renamed to SQL_NVARCHAR.
                        Column c = (Column) f.getParameters().getExpressions().get(1);
                        if (c.getColumnName().equals("SQL_NCHAR"))
                            c.setColumnName("SQL_NVARCHAR");
                    } else if (fn.equals("DATEPART")) {
                        f.setName("EXTRACT");
                        // Both original arguments are taken off the front and replaced by one
                        // keyword. The first must be a Column holding the date part name.
                        Column firstArg = (Column) f.getParameters().getExpressions().remove(0);
                        Expression secondArg = f.getParameters().getExpressions().remove(0);

                        String updatedFirstArg = firstArg.getColumnName().toUpperCase();
                        // Example: DATEPART(week, G) becomes EXTRACT(WEEK_OF_YEAR FROM G). Parts
                        // not listed pass through upper-cased, and the last group of cases is
                        // rejected.
                        switch(firstArg.getColumnName().toUpperCase()) {
                            case "DAYOFYEAR":
                                updatedFirstArg = "DAY_OF_YEAR";
                                break;
                            case "WEEK":
                                updatedFirstArg = "WEEK_OF_YEAR";
                                break;
                            case "WEEKDAY":
                            case "WEEK-DAY":
                                updatedFirstArg = "DAY_OF_WEEK";
                                break;
                            case "MILLISECOND":
                            case "MICROSECOND":
                            case "NANOSECOND":
                            case "TZOFFSET":
                            case "ISO_WEEK":
                                throw new SQLException(SQLUtils.unsupportedSqlString(f));
                        }

                        String extractSyntax = "%s FROM %s";

                        // The "field FROM time_expr" argument is rendered here by ourselves as a single keyword,
                        // e.g. SELECT * FROM TABLE1 WHERE EXTRACT(YEAR FROM G)=2018;
                        String extractFunction = String.format(extractSyntax, updatedFirstArg, secondArg.toString());
                        f.getParameters().getExpressions().add(new Keyword(extractFunction));
                    } else if(fn.equals("DATEADD") || fn.equals("DATEDIFF")) {

                        // The interval argument is rendered as an upper case keyword, without quotes.
                        Column c = (Column) f.getParameters().getExpressions().remove(0);
                        // Example: DATEADD(day, 1, '2018-01-01') becomes DATEADD(DAY, 1,
                        // DATE'2018-01-01'). The interval must be parsed as a Column, and double
                        // quotes around it are dropped.
                        f.getParameters().getExpressions()
                                .add(0, new Keyword(SQLUtils.removeDoubleQuotes(c.getColumnName()).toUpperCase()));

                        // A string third argument is rendered as a DATE literal.
                        Expression thirdArg = f.getParameters().getExpressions().get(2);
                        // Reading index 2 needs at least three arguments. Only a string literal is
                        // changed; a column or other expression is left as is.
                        if(thirdArg instanceof StringValue) {
                            StringValue arg = (StringValue) thirdArg;
                            String updatedArg = String.format("DATE'%s'", SQLUtils.removeSingleQuotes(arg.toString()));
                            f.getParameters().getExpressions().set(2, new Keyword(updatedArg));
                        }
                    } else if("ISNUMERIC".equals(fn)) {
                        // ISNUMERIC and ISDATE become the constant 1 whatever their argument, so
                        // every value counts as numeric or as a date.
                        return new LongValue(1);
                    } else if("ISDATE".equals(fn)) {
                        return new LongValue(1);
                    }

                    // Other functions, and the ones edited above, are returned as the same node.
                    return f;
                } else if (expr instanceof ExtractExpression) {
                    ExtractExpression extract = (ExtractExpression) expr;
                    String name = extract.getName().toUpperCase();
                    // Names already in HSQLDB form, such as YEAR or DAY_OF_WEEK, need no change.
                    if (EXTRACT_SIMPLE_TIME_PARTS.contains(name))
                        return extract;

                    // The EXTRACT node is renamed and reused inside the new expression. For
                    // example, CEIL(2018 / 100.0E0) = CEIL(20.18) = 21; HSQLDB divides 2018 / 100.0 as DECIMAL to 20.
                    if ("CENTURY".equals(name)) {
                        extract.setName("YEAR");

                        Division div = new Division();
                        div.setLeftExpression(extract);
                        div.setRightExpression(new DoubleValue("100.0E0"));

                        Function ceil = new Function();
                        ceil.setName("CEIL");
                        ceil.setParameters(new ExpressionList(Arrays.asList(div)));

                        return ceil;
                    } else if ("DECADE".equals(name)) {
                        // DECADE becomes FLOOR(EXTRACT(YEAR FROM x) / 10.0), so both 2018 and 2010
                        // give 201.
                        extract.setName("YEAR");

                        Division div = new Division();
                        div.setLeftExpression(extract);
                        div.setRightExpression(new DoubleValue("10.0"));

                        Function floor = new Function();
                        floor.setName("FLOOR");
                        floor.setParameters(new ExpressionList(Arrays.asList(div)));

                        return floor;
                    } else if ("WEEK".equals(name)) {
                        // The short names WEEK, DOY and DOW map to HSQLDB names by renaming the
                        // node itself.
                        extract.setName("WEEK_OF_YEAR");
                        return extract;
                    } else if ("DOY".equals(name)) {
                        extract.setName("DAY_OF_YEAR");
                        return extract;
                    } else if ("DOW".equals(name)) {
                        extract.setName("DAY_OF_WEEK");
                        return extract;
                    } else {
                        // Any other field, such as EPOCH, is rejected with the message built by
                        // SQLUtils.
                        throw new SQLException(SQLUtils.unsupportedSqlString(extract));
                    }
                } else if (expr instanceof CastExpression) {
                    CastExpression castExpr = (CastExpression) expr;

                    ColDataType type = castExpr.getType();
                    // The type name is upper-cased once here, and the checks below keep using this
                    // value even after NCHAR is renamed.
                    String dataType = type.getDataType().toUpperCase();

                    // CAST(x AS NCHAR) becomes CAST(x AS NVARCHAR(8000)). The rename edits the
                    // same ColDataType, and the length rule still matches because dataType holds
                    // the old name.
                    if(dataType.equals("NCHAR")) {
                        ColDataType cdt = castExpr.getType();
                        cdt.setDataType("NVARCHAR");
                        castExpr.setType(cdt);
                    }

                    // Arguments already given, as in VARCHAR(50) or DECIMAL(10,2), are kept.
                    if (CHARACTERS.contains(dataType) && 
                            (type.getArgumentsStringList() == null || type.getArgumentsStringList().size() == 0)) {
                        type.setArgumentsStringList(Arrays.asList("8000"));
                    } else if (DECIMALS.contains(dataType) && 
                            (type.getArgumentsStringList() == null || type.getArgumentsStringList().size() == 0)) {
                        type.setArgumentsStringList(Arrays.asList("18", "0"));
                    }

                    return castExpr;
                } else if (expr instanceof LikeExpression) {
                    LikeExpression likeExpr = (LikeExpression)expr;

                    // Default to \ as the ESCAPE character.
                    String escape = likeExpr.getEscape();            
                    // An escape given in the query is kept; only a missing or blank one is
                    // replaced.
                    if(escape == null || escape.trim().length() == 0)
                        likeExpr.setEscape("\\");

                    // Setting additional round brackets around right expression, so complex expressions such as nested ifs stay valid:
                    // (CASE WHEN CASE WHEN (TABLE1.G=?) THEN (1=0) ELSE CASE WHEN (TABLE1.M=?) THEN (1=1) ELSE (1=0) END END=1)
                    Expression rExpr = likeExpr.getRightExpression();
                    // An operand already in round brackets is not wrapped again, so rewriting
                    // twice adds no extra pair.
                    if(!(rExpr instanceof Parenthesis))
                        likeExpr.setRightExpression(new Parenthesis(rExpr));
                   
                    return likeExpr;                
                } else if (expr instanceof AJdbcParameter) {
                    // This is to wrap jdbc parameters so correct type is set to jdbc parameters.
                    AJdbcParameter jParam = (AJdbcParameter) expr;
                    // The parameter stays inside the new CAST node, and the target type comes from
                    // the parameter's own data type.
                    ColDataType type = SQLUtils.convertToSqlDataType(jParam.getDataType());

                    CastExpression cast = new CastExpression();
                    cast.setLeftExpression(jParam);
                    cast.setType(type);

                    return cast;
                } else if (expr instanceof Addition) {
                    // Binary additions (+) must be rewritten since they add strings as well. 
                    // We need to check if first or second part is datetime and perform concat instead of sum operation.
                    Addition add = (Addition) expr;
                    JdbcDataType lDataType = SQLUtils.getJdbcDataType(add.getLeftExpression());
                    JdbcDataType rDataType = SQLUtils.getJdbcDataType(add.getRightExpression());
                    // Both types come from SQLUtils.getJdbcDataType. The swapped order TIME + DATE
                    // does not match the test below.
                    int lt = lDataType.getType();
                    int rt = rDataType.getType();

                    // Only DATE + TIME is rewritten. Each side is cast to NVARCHAR with 20, the two are
                    // joined with a single space, and the result is cast with 40. Every other addition
                    // is returned as is.
                    if(lt == Types.DATE && rt == Types.TIME) { // DATE + TIME is rendered as the concatenation "date time".
                        // Example: D + T becomes CAST(CAST(D AS NVARCHAR(20)) + ' ' + CAST(T AS
                        // NVARCHAR(20)) AS NVARCHAR(40)).
                        CastExpression lCast = new CastExpression();
                        lCast.setLeftExpression(add.getLeftExpression());
                        lCast.setType(SQLUtils.convertToSqlDataType(JdbcDataType.createDataType(Types.NVARCHAR, 20)));
                        CastExpression rCast = new CastExpression();
                        rCast.setLeftExpression(add.getRightExpression());
                        rCast.setType(SQLUtils.convertToSqlDataType(JdbcDataType.createDataType(Types.NVARCHAR, 20)));

                        Addition concat1 = new Addition();
                        concat1.setLeftExpression(lCast);
                        concat1.setRightExpression(new StringValue("' '"));

                        Addition concat2 = new Addition();
                        // concat1 is the left operand, so the result nests as (date + ' ') + time.
                        concat2.setLeftExpression(concat1);
                        concat2.setRightExpression(rCast);

                        CastExpression cast = new CastExpression();
                        cast.setLeftExpression(concat2);
                        cast.setType(SQLUtils.convertToSqlDataType(JdbcDataType.createDataType(Types.NVARCHAR, 40)));

                        return cast;
                    } else {
                        return add;
                    }
                }

                // Expression kinds not handled above are returned unchanged.
                return expr;
            }
        }, sBody);
        
        return sBody;
    }

}
