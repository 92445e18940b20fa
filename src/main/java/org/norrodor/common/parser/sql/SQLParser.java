/*
 * Reads the whole SQL text from the reader, splits it into tokens, and then walks the token list
 * by recursive descent to build a Select made of SimpleSelect branches plus the ORDER BY columns.
 * The tokenizer and the parser methods share _sql, _tokens and _index, and parse() fills them in
 * that order before any parse method runs. Each token keeps its start and end offsets in _sql, so
 * the WHERE text and the error messages are cut from the SQL as it was written.
 */
package org.norrodor.common.parser.sql;

import java.io.IOException;
import java.io.Reader;
import java.util.ArrayList;
import java.util.List;

/**
 * Analizador descendente recursivo del subconjunto de SELECT que usan las consultas de negocio:
 * <pre>
 * SELECT col [, col...] FROM Tabla[.subNombre] [WHERE condición]
 * [UNION [ALL] SELECT ... FROM ...]*
 * [ORDER BY nombre [, ...]]
 * </pre>
 * Una columna es un nombre (con subnombre opcional tras un punto), un entero, un literal entre
 * comillas simples, true/false o null. Las palabras clave no distinguen mayúsculas. La condición
 * del WHERE se guarda como texto hasta el UNION, el ORDER BY o el final. El ORDER BY no admite
 * dirección: ASC o DESC tras una columna es un error de sintaxis.
 */
public class SQLParser {

  /**
   * These words can't be used as a column, table or ORDER BY name. parseColumn checks TRUE, FALSE
   * and NULL before this list, so in a column they become values.
   */
  private static final String[] RESERVED_WORDS = { "SELECT", "FROM", "WHERE", "UNION", "ALL", "ORDER", "BY", "TRUE", "FALSE", "NULL" };

  private enum TokenType {
    IDENTIFIER, NUMBER, STRING, SYMBOL, END
  }

  private static class Token {
    TokenType _type;
    /**
     * The offsets are inclusive start and exclusive end in _sql. For a STRING they include both
     * quotes.
     */
    String _text; // en un STRING es el valor ya sin comillas
    int _start;
    int _end;

    Token(TokenType type, String text, int start, int end) {
      _type = type;
      _text = text;
      _start = start;
      _end = end;
    }
  }

  private Reader _reader;
  private String _sql;
  private List<Token> _tokens;
  private int _index;

  public SQLParser(Reader reader) {
    if (reader == null)
      throw new RuntimeException("El parámetro 'reader' no puede ser null");
    _reader = reader;
  }

  /**
   * Analiza la SQL. Un error de sintaxis lanza RuntimeException diciendo qué se esperaba y qué se
   * encontró.
   */
  public SQL parse() {
    _sql = read();
    _tokens = tokenize();
    _index = 0;

    // Every token left over must be END, so "SELECT a FROM T x" fails at 'x'.
    SQL sql = parseSelect();
    if (current()._type != TokenType.END)
      throw syntaxError("el final de la SQL");
    return sql;
  }

  private String read() {
    try {
      StringBuilder sb = new StringBuilder();
      char[] buffer = new char[1024];
      int n;
      // Reads in chunks of 1024 chars until read returns -1.
      while ((n = _reader.read(buffer)) != -1)
        sb.append(buffer, 0, n);
      return sb.toString();
    }
    catch (IOException ex) {
      throw new RuntimeException("No se ha podido leer la SQL", ex);
    }
  }

  // ---------------------------------------------------------------- análisis léxico

  private List<Token> tokenize() {
    List<Token> tokens = new ArrayList<Token>();
    int i = 0;
    int length = _sql.length();
    while (i < length) {
      char c = _sql.charAt(i);
      int start = i;
      if (Character.isWhitespace(c)) {
        i++;
      }
      else if (Character.isLetter(c) || c == '_') {
        while (i < length && (Character.isLetterOrDigit(_sql.charAt(i)) || _sql.charAt(i) == '_'))
          i++;
        tokens.add(new Token(TokenType.IDENTIFIER, _sql.substring(start, i), start, i));
      }
      else if (Character.isDigit(c)) {
        while (i < length && Character.isDigit(_sql.charAt(i)))
          i++;
        tokens.add(new Token(TokenType.NUMBER, _sql.substring(start, i), start, i));
      }
      else if (c == '\'') {
        // '' dentro del literal es una comilla
        StringBuilder sb = new StringBuilder();
        // Skips the opening quote, but start still points at it.
        i++;
        while (true) {
          if (i >= length)
            throw new RuntimeException("Error de sintaxis: literal sin cerrar en la SQL: " + _sql);
          if (_sql.charAt(i) == '\'') {
            // A doubled quote adds one quote to the value: 'it''s' gives it's.
            if (i + 1 < length && _sql.charAt(i + 1) == '\'') {
              sb.append('\'');
              i += 2;
            }
            else {
              i++;
              break;
            }
          }
          else {
            sb.append(_sql.charAt(i));
            i++;
          }
        }
        tokens.add(new Token(TokenType.STRING, sb.toString(), start, i));
      }
      else {
        i++;
        tokens.add(new Token(TokenType.SYMBOL, String.valueOf(c), start, i));
      }
    }
    // END sits at offset length and is always the last token, so current() can't run past the
    // list.
    tokens.add(new Token(TokenType.END, "", length, length));
    return tokens;
  }

  // ---------------------------------------------------------------- análisis sintáctico

  private Select parseSelect() {
    List<SimpleSelect> simpleSelects = new ArrayList<SimpleSelect>();
    simpleSelects.add(parseSimpleSelect());
    while (isKeyword(current(), "UNION")) {
      next();
      // UNION and UNION ALL give the same result, because ALL is consumed and not recorded.
      if (isKeyword(current(), "ALL"))
        next();
      simpleSelects.add(parseSimpleSelect());
    }

    List<Column> orderBy = new ArrayList<Column>();
    if (isKeyword(current(), "ORDER")) {
      next();
      expectKeyword("BY");
      do {
        // Each ORDER BY item is a bare name with a null subname. A dot after it leaves '.' unread,
        // and parse() then fails expecting the end.
        orderBy.add(Column.createColumnName(expectIdentifier("el nombre de una columna del ORDER BY"), null));
      } while (acceptSymbol(","));
    }
    return new Select(simpleSelects, orderBy);
  }

  private SimpleSelect parseSimpleSelect() {
    expectKeyword("SELECT");
    List<Column> columns = new ArrayList<Column>();
    do {
      columns.add(parseColumn());
    } while (acceptSymbol(","));

    expectKeyword("FROM");
    String tableName = expectIdentifier("el nombre de una tabla");
    String subName = null;
    if (acceptSymbol("."))
      subName = expectIdentifier("el subnombre de la tabla " + tableName);
    Table table = new Table(tableName, subName);

    String where = null;
    if (isKeyword(current(), "WHERE")) {
      next();
      // The WHERE text runs from the start of its first token to the end of its last one. Inner
      // spacing and quotes are kept, and trailing whitespace is dropped.
      int start = current()._start;
      int end = start;
      // The condition stops at UNION, or at ORDER followed by BY. _index + 1 is always valid here
      // because ORDER is not END, and END is last. An ORDER on its own stays in the condition, and
      // a quoted 'UNION' is a STRING, so it doesn't stop it.
      while (current()._type != TokenType.END && !isKeyword(current(), "UNION")
          && !(isKeyword(current(), "ORDER") && isKeyword(_tokens.get(_index + 1), "BY"))) {
        end = current()._end;
        next();
      }
      // Fails when WHERE is followed directly by UNION, ORDER BY or the end.
      if (end == start)
        throw syntaxError("la condición del WHERE");
      where = _sql.substring(start, end);
    }
    return new SimpleSelect(columns, table, where);
  }

  private Column parseColumn() {
    Token token = current();
    if (isKeyword(token, "TRUE") || isKeyword(token, "FALSE")) {
      next();
      // The keyword check is case-insensitive, so "True" gives Boolean.TRUE.
      return Column.createBoolean(Boolean.valueOf(token._text.equalsIgnoreCase("TRUE")));
    }
    if (isKeyword(token, "NULL")) {
      next();
      return Column.createNull();
    }
    if (token._type == TokenType.STRING) {
      next();
      return Column.createLiteral(token._text);
    }
    // A minus is a separate SYMBOL, so "-5" and "- 5" both give Integer.valueOf("-5").
    // "2147483648" overflows Integer and ends up in the catch, while "-2147483648" fits.
    if (token._type == TokenType.NUMBER || isSymbol(token, "-")) {
      boolean negative = isSymbol(token, "-");
      if (negative)
        next();
      Token number = current();
      if (number._type != TokenType.NUMBER)
        throw syntaxError("un número");
      next();
      try {
        return Column.createNumber(Integer.valueOf((negative ? "-" : "") + number._text));
      }
      catch (NumberFormatException ex) {
        throw new RuntimeException("Error de sintaxis: el número no es un entero válido en la SQL: " + _sql, ex);
      }
    }
    // Reserved words are refused here, so "SELECT FROM T" fails at FROM with "una columna".
    if (token._type == TokenType.IDENTIFIER && !isReservedWord(token._text)) {
      next();
      String subName = null;
      if (acceptSymbol("."))
        subName = expectIdentifier("el modificador de la columna " + token._text);
      return Column.createColumnName(token._text, subName);
    }
    throw syntaxError("una columna");
  }

  // ---------------------------------------------------------------- ayudas

  private Token current() {
    return _tokens.get(_index);
  }

  private void next() {
    // Never moves past END, so repeated next() calls at the end stay on END.
    if (_index < _tokens.size() - 1)
      _index++;
  }

  private static boolean isKeyword(Token token, String keyword) {
    // Only IDENTIFIER tokens can be keywords, so a quoted 'SELECT' never matches.
    return token._type == TokenType.IDENTIFIER && token._text.equalsIgnoreCase(keyword);
  }

  private static boolean isSymbol(Token token, String symbol) {
    return token._type == TokenType.SYMBOL && token._text.equals(symbol);
  }

  private static boolean isReservedWord(String word) {
    for (int i = 0; i < RESERVED_WORDS.length; i++) {
      if (RESERVED_WORDS[i].equalsIgnoreCase(word))
        return true;
    }
    return false;
  }

  private boolean acceptSymbol(String symbol) {
    if (isSymbol(current(), symbol)) {
      next();
      return true;
    }
    return false;
  }

  private void expectKeyword(String keyword) {
    if (!isKeyword(current(), keyword))
      throw syntaxError("'" + keyword + "'");
    next();
  }

  private String expectIdentifier(String what) {
    Token token = current();
    if (token._type != TokenType.IDENTIFIER || isReservedWord(token._text))
      throw syntaxError(what);
    next();
    return token._text;
  }

  private RuntimeException syntaxError(String expected) {
    Token token = current();
    // "found" is the original slice of _sql, so a STRING shows with its quotes as written.
    String found = token._type == TokenType.END ? "el final de la SQL" : "'" + _sql.substring(token._start, token._end) + "'";
    return new RuntimeException("Error de sintaxis: se esperaba " + expected + " pero se encontró " + found + " en la SQL: " + _sql);
  }
}
