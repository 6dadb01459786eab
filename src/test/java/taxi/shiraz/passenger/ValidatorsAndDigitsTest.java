/*
 * Checks the input rules in Validators and the digit and number helpers called on G, as used under
 * Robolectric. Each validator returns null for valid input and an error message otherwise. Some
 * tests pin the exact message text, and others only check that a message is returned.
 */
package taxi.shiraz.passenger;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The input rules and digit conversions the sign-up, verification and price screens rest on. */
@RunWith(RobolectricTestRunner.class)
public class ValidatorsAndDigitsTest {

    @Test
    public void phoneMustHaveElevenDigits() {
        assertNull(Validators.validatePhone("09171234567"));
        // Seven digits fail the length rule. The Persian message is compared in full, so any
        // change to its wording breaks this test.
        assertEquals("شماره تلفن شما باید ۱۱ رقمی باشد", Validators.validatePhone("0917123"));
        // Empty input is rejected too, but only the presence of a message is checked, not its
        // text.
        assertNotNull(Validators.validatePhone(""));
    }

    @Test
    public void exactLengthAndRangeMessagesDiffer() {
        assertNull(Validators.validateConfirmationCode("12345"));
        // The code message asks for an exact length of 5, while the name message below gives a
        // range of 3 to 30, so 4 digits and 2 letters fail with different texts.
        assertEquals("طول کد تاییدیه باید برابر 5 باشد", Validators.validateConfirmationCode("1234"));
        assertEquals("طول نام باید بین 3 و 30 باشد", Validators.validateName("ab"));
        assertNull(Validators.validateName("Ali Rezaei"));
    }

    @Test
    public void dateEmailAndGenderRules() {
        assertNull(Validators.validateDate("1370/1/20"));
        // The same date in Extended Arabic-Indic digits, with zero-padded month and day, is
        // rejected, while the ASCII form without padding passes.
        assertNotNull(Validators.validateDate("۱۳۷۰/۰۱/۲۰"));
        assertNull(Validators.validateEmail("a@b.com"));
        assertNotNull(Validators.validateEmail("a@"));
        assertNull(Validators.validateGender("زن"));
        // A leading space makes the gender invalid, so the value is compared as it stands, not
        // trimmed.
        assertNotNull(Validators.validateGender(" مرد"));
    }

    @Test
    public void digitsConvertBothWaysAndOnlyExtendedArabicIndicOnesGoBack() {
        // Only the digits change; the space and the Latin letters pass through.
        assertEquals("۰۹۱۷ ab", G.toPersianDigits("0917 ab"));
        assertEquals("0917", G.toEnglishDigits("۰۹۱۷"));
        // Arabic-Indic U+0660 digits are not converted
        assertEquals("\u0661", G.toEnglishDigits("\u0661"));
    }

    @Test
    public void numbersAreGroupedInThreesFromTheRight() {
        assertEquals("۱۲۳", G.formatNumber("123"));
        // The separator is U+066C, placed after every three digits counted from the right: 1234567
        // becomes ۱٬۲۳۴٬۵۶۷, and 123 gets none.
        assertEquals("۱۲۳\u066c۴۵۶", G.formatNumber("123456"));
        assertEquals("۱\u066c۲۳۴\u066c۵۶۷", G.formatNumber("1234567"));
    }
}
