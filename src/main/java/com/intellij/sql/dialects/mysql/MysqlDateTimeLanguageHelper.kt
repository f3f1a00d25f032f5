/*
 * Supplies the MySQL flavour of the date/time literal language: it picks the root element for a
 * host string, lexes it, parses it into year, month, hour, fraction and similar elements, and
 * validates those elements. createParser first tries a single run of digits as a concatenated
 * value, unless the host is an ODBC literal, and otherwise falls back to the delimited grammar in
 * parseDate, parseTime and parseTimestamp. The host's parent element type steers every stage: ODBC
 * forms get stricter delimiters, a different whitespace token and some mandatory parts. Range
 * checks run afterwards on the parsed tree, through validateTemporalValue and
 * inspectTemporalValue.
 */
package com.intellij.sql.dialects.mysql

import com.intellij.codeInspection.InspectionManager
import com.intellij.codeInspection.ProblemDescriptor
import com.intellij.codeInspection.ProblemHighlightType
import com.intellij.lang.PsiParser
import com.intellij.lexer.FlexLexer
import com.intellij.psi.PsiElement
import com.intellij.psi.PsiLanguageInjectionHost
import com.intellij.psi.tree.IElementType
import com.intellij.psi.tree.TokenSet
import com.intellij.psi.util.elementType
import com.intellij.sql.SqlBundle
import com.intellij.sql.dialects.dateTime.SqlDateTimeLanguageHelper
import com.intellij.sql.dialects.dateTime.SqlDtToken.COLON
import com.intellij.sql.dialects.dateTime.SqlDtToken.DOT
import com.intellij.sql.dialects.dateTime.SqlDtToken.GENERIC_DELIMITER
import com.intellij.sql.dialects.dateTime.SqlDtToken.IDENTIFIER
import com.intellij.sql.dialects.dateTime.SqlDtToken.MINUS
import com.intellij.sql.dialects.dateTime.SqlDtToken.NUMBER
import com.intellij.sql.dialects.dateTime.SqlDtToken.PLUS
import com.intellij.sql.dialects.dateTime.SqlDtToken.SIGNIFICANT_WHITE_SPACE
import com.intellij.sql.dialects.dateTime.SqlDtToken.WHITE_SPACE
import com.intellij.sql.dialects.dateTime.psi.ParseContext
import com.intellij.sql.dialects.dateTime.psi.SqlDtCompositeElementType
import com.intellij.sql.dialects.dateTime.psi.SqlDtCompositeElementType.Companion.CONCATENATED_VALUE
import com.intellij.sql.dialects.dateTime.psi.SqlDtCompositeElementType.Companion.DATE
import com.intellij.sql.dialects.dateTime.psi.SqlDtCompositeElementType.Companion.DAY_OF_MONTH
import com.intellij.sql.dialects.dateTime.psi.SqlDtCompositeElementType.Companion.DAY_OF_TIME
import com.intellij.sql.dialects.dateTime.psi.SqlDtCompositeElementType.Companion.DURATION
import com.intellij.sql.dialects.dateTime.psi.SqlDtCompositeElementType.Companion.HOUR
import com.intellij.sql.dialects.dateTime.psi.SqlDtCompositeElementType.Companion.MINUTE
import com.intellij.sql.dialects.dateTime.psi.SqlDtCompositeElementType.Companion.MONTH
import com.intellij.sql.dialects.dateTime.psi.SqlDtCompositeElementType.Companion.SECOND
import com.intellij.sql.dialects.dateTime.psi.SqlDtCompositeElementType.Companion.SECOND_FRACTION
import com.intellij.sql.dialects.dateTime.psi.SqlDtCompositeElementType.Companion.TIME
import com.intellij.sql.dialects.dateTime.psi.SqlDtCompositeElementType.Companion.TIMESTAMP
import com.intellij.sql.dialects.dateTime.psi.SqlDtCompositeElementType.Companion.YEAR
import com.intellij.sql.dialects.dateTime.psi.parser
import com.intellij.sql.dialects.dateTime.psi.values.SqlTemporalValue
import com.intellij.sql.dialects.dateTime.psi.values.isConcatenated
import com.intellij.sql.dialects.dateTime.psi.values.rangeInElement
import com.intellij.sql.psi.SqlCompositeElementTypes
import com.intellij.sql.psi.impl.SqlTimeAndDateLiteralExpressionImpl

object MysqlDateTimeLanguageHelper : SqlDateTimeLanguageHelper() {
  /**
   * Tokens that may separate the date from the time in a timestamp; parseDateTimeDelimiter accepts
   * exactly one of them, and an identifier only when its text is T.
   */
  private val DATE_TIME_DELIMITERS = TokenSet.create(SIGNIFICANT_WHITE_SPACE, IDENTIFIER)
  /**
   * In non-ODBC hosts any of these may separate date fields, so '2024.01.02' parses like
   * '2024-01-02'.
   */
  private val DELIMITERS_NON_STRICT = TokenSet.create(PLUS, MINUS, COLON, DOT, GENERIC_DELIMITER)
  private val DATE_DELIMITERS_STRICT = TokenSet.create(MINUS)
  private val TIME_DELIMITERS_STRICT = TokenSet.create(COLON)
  /**
   * ODBC time literals accept a dot as well as a colon between hour, minute and second.
   */
  private val ODBC_TIME_DELIMITERS = TokenSet.create(COLON, DOT)
  /**
   * Upper bound for a TIME hour and, minus 24 per day, for a duration hour; the lower bound is its
   * negation when no day part is present.
   */
  private const val MAX_DURATION_HOURS = 838

  /**
   * A plain TIME literal is parsed as a DURATION, which lets an optional day count come before the
   * time (see parseTime) and sends hour checks through inspectTemporalValue; every other host
   * keeps the base class choice.
   */
  override fun getRootElementType(host: PsiLanguageInjectionHost): SqlDtCompositeElementType? =
    when ((host.parent as? SqlTimeAndDateLiteralExpressionImpl)?.elementType) {
      SqlCompositeElementTypes.SQL_TIME_LITERAL -> DURATION
      else -> super.getRootElementType(host)
    }

  /**
   * Whitespace is ignorable inside ODBC date and time literals but stays a token elsewhere,
   * because the timestamp and duration grammars use a space as a separator and
   * parseConcatenatedValue looks for a trailing one. ODBC timestamps also keep significant spaces,
   * since parseDateTimeDelimiter expects a single space there.
   */
  override fun createLexer(host: PsiLanguageInjectionHost): FlexLexer {
    val hostType = (host.parent as? PsiElement)?.elementType
    return _MysqlDtLexer(
      if (hostType == SqlCompositeElementTypes.ODBC_DATE || hostType == SqlCompositeElementTypes.ODBC_TIME) WHITE_SPACE
      else SIGNIFICANT_WHITE_SPACE)
  }

  /**
   * Leading and trailing spaces are consumed around the chosen grammar; a root other than DATE,
   * TIME, DURATION or TIMESTAMP fails.
   */
  override fun createParser(host: PsiLanguageInjectionHost): PsiParser = parser { root ->
    val parser = this
    val hostType = (host.parent as? PsiElement)?.elementType
    val isOdbc = hostType in SqlCompositeElementTypes.ODBC_DATE_TIME_TYPES
    parser.consumeSpaces() && when (root) {
      // Non-ODBC dates first try a single number such as '20240102', then the delimited form.
      DATE -> (!isOdbc && parseConcatenatedValue(parser) { _, _ -> CONCATENATED_VALUE })
              || parseDate(isOdbc, parser, hostType)
      // For a non-ODBC time, an optional minus and a lone number form the whole value: up to two
      // digits become a SECOND element, so '-5' yields seconds, while '123045' stays a
      // CONCATENATED_VALUE; a fraction may follow, as in '123045.5'.
      TIME, DURATION -> (!isOdbc && parser.maybe(MINUS) && parseConcatenatedValue(parser) { _, text ->
        if (text.length <= 2) SECOND else CONCATENATED_VALUE
      } && parseFractionalPart(parser, hostType))
                        || parseTime(parser, root, hostType, isOdbc)
      // A non-ODBC timestamp may be a single number with an optional fraction, for example
      // '20240102103000.25'; otherwise the full date, delimiter and time grammar runs.
      TIMESTAMP -> (!isOdbc && parseConcatenatedValue(parser) { _, _ -> CONCATENATED_VALUE } && parseFractionalPart(parser, hostType))
                   || parseTimestamp(isOdbc, parser, hostType, root)
      else -> false
    } && parser.consumeSpaces()
  }

  override fun inspectTemporalValue(
    temporal: SqlTemporalValue<*>,
    manager: InspectionManager,
    isOnTheFly: Boolean
  ): ProblemDescriptor? = when (temporal) {
    is SqlTemporalValue.TimeDuration -> {
      // A duration without an hour has nothing to check here.
      val hour = temporal.hour ?: return null
      // Each whole day uses 24 of the allowed hours: a day of 34 leaves 838 - 816 = 22 hours.
      val maxHours = MAX_DURATION_HOURS - Math.abs(temporal.dayOfTime?.value ?: 0) * 24
      // Days of 35 or more leave a negative budget; no hour problem is reported then, and the day
      // itself falls outside the 0..34 range checked in validateTemporalValue.
      if (maxHours < 0) {
        null
      }
      else {
        // With a day part the hour cannot be negative, since the sign is parsed before the day;
        // without one the hour may range from -838 to 838.
        val minHours = if (temporal.dayOfTime != null) 0 else -maxHours
        // The problem is anchored on the hour element, and only the hour's own text range is
        // highlighted.
        validateInterval(hour, min = minHours, max = maxHours)?.let {
          manager.createProblemDescriptor(hour.psi, hour.rangeInElement, it,
                                          ProblemHighlightType.GENERIC_ERROR_OR_WARNING,
                                          isOnTheFly)
        }
      }
    }
    else -> super.inspectTemporalValue(temporal, manager, isOnTheFly)
  }

  override fun validateTemporalValue(temporal: SqlTemporalValue<*>): String? {
    return when (temporal) {
      is SqlTemporalValue.Date -> {
        // The element's text length serves as the digit count of a concatenated date, so '240102'
        // and '20240102' pass and '2024012' is reported.
        val len = temporal.psi.textLength
        if (temporal.isConcatenated && len != 6 && len != 8)
          SqlBundle.message("inspection.message.concatenated.date.must.take.form.either.yymmdd.or.yyyymmdd")
        else null
      }

      is SqlTemporalValue.Year -> validateInterval(temporal, min = -9999, max = 9999)
      is SqlTemporalValue.DayOfTime -> {
        validateInterval(temporal, min = 0, max = 34)
      }

      is SqlTemporalValue.Hour -> {
        // Hour limits depend on the enclosing element: 0..23 inside a timestamp, -838..838 inside
        // a TIME; hours under a DURATION return null here and are checked in inspectTemporalValue
        // against the day part.
        val elementType = temporal.psi.parent.elementType
        when (elementType) {
          TIMESTAMP -> validateInterval(temporal, min = 0, max = 23)
          TIME -> validateInterval(temporal, min = -MAX_DURATION_HOURS, max = MAX_DURATION_HOURS)
          else -> null
        }
      }
      is SqlTemporalValue.SecondFraction -> {
        // Fractions are accepted up to 999999, that is six digits; a larger value gets a message
        // that the extra digits are rounded off.
        if (temporal.value in 0..999999) {
          null
        }
        else {
          SqlBundle.message("inspection.message.fractions.longer.than.digits.are.rounded.off")
        }
      }
      else -> super.validateTemporalValue(temporal)
    }
  }

  /**
   * Parses year, delimiter, month, delimiter, day. A missing delimiter is recovered up to the next
   * number, with an error naming the expected separator, so the later fields are still parsed.
   */
  private fun parseDate(
    isOdbc: Boolean,
    parser: ParseContext,
    hostType: IElementType?
  ): Boolean {
    val dateDelimiters = if (isOdbc) DATE_DELIMITERS_STRICT else DELIMITERS_NON_STRICT
    val delimiterMessage = if (isOdbc) "'-'" else "punctuation character"
    // Only an ODBC date tries a minus in front of the year.
    return parser.elem(YEAR, "positive number") {
      (hostType != SqlCompositeElementTypes.ODBC_DATE || maybe(MINUS)) && tok(NUMBER)
    } && (parser.some(dateDelimiters)
          || (isOdbc && parser.builder.tokenType == NUMBER) // allow to parse <integer><integer> to highlight it as the leaf error
          || parser.recoverUpTo(NUMBER, delimiterMessage))
         && parser.elem(MONTH, "positive number") { tok(NUMBER) } && (parser.some(dateDelimiters)
                                                                      || (isOdbc && parser.builder.tokenType == NUMBER)
                                                                      // allow to parse <integer><integer> to highlight it as the leaf error
                                                                      || parser.recoverUpTo(NUMBER, delimiterMessage))
         && parser.elem(DAY_OF_MONTH, "positive number") { tok(NUMBER) }
  }

  /**
   * The whole fraction is optional, so a literal without one still succeeds.
   */
  private fun parseFractionalPart(parser: ParseContext, hostType: IElementType?): Boolean =
    parser.maybe { parseFractionalPartBody(hostType, this) }

  /**
   * The separator before the fraction is a DOT token or a generic delimiter; the latter reports
   * "'.' expected" unless its text is a dot. The flag passed to maybe is false only for ODBC
   * timestamps.
   */
  private fun parseFractionalPartBody(hostType: IElementType?, parser: ParseContext): Boolean =
    (parser.tok(DOT) || parser.tok(GENERIC_DELIMITER) { if (it != ".") "'.' expected" else null }) &&
    parser.maybe(hostType != SqlCompositeElementTypes.ODBC_TIMESTAMP) {
      elem(SECOND_FRACTION) { tok(NUMBER) }
    }

  /**
   * Parses hour, minute, second and fraction. isOptionalHour lets a time start at its delimiter,
   * as parseTime allows, while timestamps pass false. For non-ODBC hosts each delimiter-led
   * remainder is wrapped in maybe with a true flag, so '10' or '10:30' can stop early.
   */
  private fun parseTimeBase(
    hostType: IElementType?,
    parser: ParseContext,
    isOdbc: Boolean,
    root: IElementType,
    isOptionalHour: Boolean
  ): Boolean {
    // ODBC timestamps and plain TIME literals allow only ':', ODBC times ':' or '.', others any
    // punctuation; the message is used when recovery skips to the next number.
    val (timeDelimiters: TokenSet, delimiterMessage: String) = when (hostType) {
      SqlCompositeElementTypes.ODBC_TIMESTAMP -> TIME_DELIMITERS_STRICT to "':'"
      SqlCompositeElementTypes.ODBC_TIME -> ODBC_TIME_DELIMITERS to "':' or '.'"
      SqlCompositeElementTypes.SQL_TIME_LITERAL -> TIME_DELIMITERS_STRICT to "':'"
      else -> DELIMITERS_NON_STRICT to "punctuation character"
    }
    // A minus is tried before the hour only when no day part was just completed, because parseTime
    // already took the sign before the day.
    return (parser.builder.latestDoneMarker?.tokenType == DAY_OF_TIME || parser.maybe(MINUS))
           && parser.maybe(isOptionalHour) {
      // When the text starts with a delimiter, the hour element gets no "positive number" message.
      elem(HOUR, if (builder.tokenType in timeDelimiters) null else "positive number") { tok(NUMBER) }
    } && parser.maybe(!isOdbc) {
             (some(timeDelimiters)
              || (isOdbc && builder.tokenType == NUMBER)
              // allow to parse <integer><integer> to highlight it as the leaf error
              || recoverUpTo(NUMBER, delimiterMessage))
             && maybe(!isOdbc && root == TIMESTAMP) {
               (elem(MINUTE) { tok(NUMBER) } || recoverUpTo(NUMBER, "positive number"))
               && maybe(!isOdbc) {
                 (some(timeDelimiters)
                  || (isOdbc && builder.tokenType == NUMBER)
                  // allow to parse <integer><integer> to highlight it as the leaf error
                  || recoverUpTo(NUMBER, delimiterMessage))
                 && maybe(!isOdbc && root == TIMESTAMP) {
                   (elem(SECOND) { tok(NUMBER) } || recoverUpTo(NUMBER, "positive number"))
                   && parseFractionalPart(parser, hostType)
                 }
               }
             }
           }
  }

  /**
   * Only a DURATION may start with a day count, optionally signed, that must be followed by
   * significant whitespace; '-2 10:00' gives a day element '2' after the sign and hour 10. Then
   * the time is parsed with an optional hour.
   */
  private fun parseTime(parser: ParseContext, root: IElementType, hostType: IElementType?, isOdbc: Boolean): Boolean {
    return parser.maybe {
      root == DURATION
      && maybe(MINUS)
      && elem(DAY_OF_TIME) { tok(NUMBER) && builder.tokenType == SIGNIFICANT_WHITE_SPACE }
      && consumeSpaces()
           } && parseTimeBase(hostType, parser, isOdbc, root, isOptionalHour = true)
  }

  /**
   * Always returns true, so timestamp parsing continues to the time part even after a bad
   * separator; the error is recorded on a marker instead.
   */
  private fun parseDateTimeDelimiter(hostType: IElementType?, parser: ParseContext): Boolean =
    if (hostType == SqlCompositeElementTypes.ODBC_TIMESTAMP) {
      // ODBC timestamps require a single space between date and time.
      parser.singleSpace()
    }
    else {
      var tokenCount = 0
      var isError = false
      val marker = parser.builder.mark()

      // Consumes every consecutive space or identifier token: '2024-01-02T10:00' counts one token
      // and passes, while a missing separator is reported.
      while (parser.builder.tokenType in DATE_TIME_DELIMITERS) {
        if (parser.builder.tokenType == IDENTIFIER) {
          // Each identifier sets the flag from its own text; with more than one token the count
          // check below reports the error anyway.
          isError = parser.builder.tokenText != "T"
        }
        ++tokenCount
        parser.builder.advanceLexer()
      }

      // Zero tokens also count as an error, and the error marker then spans an empty range.
      isError = isError || tokenCount != 1
      if (isError) {
        marker.error(SqlBundle.message("parsing.error.t.or.space.expected"))
      }
      else {
        marker.drop()
      }
      true
    }

  /**
   * Date, separator and time in that order; the hour is mandatory here, unlike in a bare time.
   */
  private fun parseTimestamp(
    isOdbc: Boolean,
    parser: ParseContext,
    hostType: IElementType?,
    root: IElementType
  ): Boolean =
    parseDate(isOdbc, parser, hostType)
    && parseDateTimeDelimiter(hostType, parser)
    && parseTimeBase(hostType, parser, isOdbc, root, isOptionalHour = false)

  // A single number, optionally followed by '.' or a trailing space, becomes one element of the computed type
  private fun parseConcatenatedValue(parser: ParseContext, calcType: (ParseContext, String) -> SqlDtCompositeElementType): Boolean {
    // Only a number can start a concatenated value.
    if (parser.builder.tokenType != NUMBER) return false
    // The raw token after the number must be end of input, a DOT, or a single significant space
    // that ends the input, so '20240102' and '103000.5' qualify while '2024-01-02' does not.
    if (!(parser.builder.rawLookup(1) == null || parser.builder.rawLookup(1) == DOT)
        && !(parser.builder.rawLookup(1) == SIGNIFICANT_WHITE_SPACE && parser.builder.rawLookup(2) == null)) return false
    val tokenText = parser.builder.tokenText!!
    // calcType sees the number's text before the marker is made, so callers can choose the element
    // type by digit count.
    val elementType = calcType(parser, tokenText)
    val marker = parser.builder.mark()
    parser.builder.advanceLexer()
    marker.done(elementType)
    return true
  }
}
