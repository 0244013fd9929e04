/*
 * Checks how OrderModel totals an order after a login with two VAT rates, 23% under id 1 and 8%
 * under id 2. Adding a product with a positive quantity grows its line, and a negative quantity
 * shrinks it. calculateAmounts reports gross, tax and subtotal, with the tip added on top in the
 * total. Custom items each stay a line of their own, carry no VAT, and are sent with amounts
 * written to five decimals.
 */
package com.fenvevo.merchant.Models;

import static org.junit.Assert.assertEquals;

import com.fenvevo.merchant.TestMerchant;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The amounts an order is charged: gross per VAT rate, tax, tip, and the items sent to the server. */
@RunWith(RobolectricTestRunner.class)
public class OrderModelTest {

    private OrderModel mOrder;

    @Before
    public void setUp() throws Exception {
        // Runs before each test. TestMerchant.logIn also calls OrderModel.reset, so every test
        // starts from an empty order.
        TestMerchant.logIn("PL", "PLN", "[{id:1,description:'23%',rate:'0.23000'},{id:2,description:'8%',rate:'0.08000'}]");
        mOrder = OrderModel.Instance();
    }

    @Test
    public void grossTaxAndTipAreSummedPerVatRateAndEmptiedLinesLeaveTheOrder() throws Exception {
        kcProduct coffee = product("{id:11,vat_id:1,prices:[{id:101,net:'10.00000'}]}");
        mOrder.addOrderItem(coffee, 0, 1);
        mOrder.addOrderItem(coffee, 0, 1);
        mOrder.addOrderItem(product("{id:12,vat_id:2,prices:[{id:102,net:'5.00000'}]}"), 0, 1);
        mOrder.addOrderItem(product("{id:13,vat_id:1,prices:[{id:103,net:'3.33000'}]}"), 0, 1);
        // Quantity -2 against the single unit added removes product 13's line entirely. getCount
        // is then 2, and the line adds nothing to the amounts.
        mOrder.addOrderItem(product("{id:13,vat_id:1,prices:[{id:103,net:'3.33000'}]}"), 0, -2);
        mOrder.setTipAmount(1.5);

        OrderModel.kcAmountDetails amounts = mOrder.calculateAmounts();
        assertEquals(2, mOrder.getCount());
        // 2 x 10.00 net at 23% gives 20.00 plus 4.60 tax, and 5.00 at 8% gives 0.40 tax. That
        // makes subtotal 25.00, tax 5.00 and gross 30.00, and the 1.50 tip brings the total to
        // 31.50.
        assertEquals(30.00, amounts.grossAmount(), 1e-9);
        assertEquals(5.00, amounts.taxAmount(), 1e-9);
        assertEquals(25.00, amounts.subTotalAmount(), 1e-9);
        assertEquals(31.50, amounts.totalAmount(), 1e-9);
    }

    @Test
    public void eachCustomAmountIsItsOwnLineWithoutVatAndSentWithFiveDecimals() throws Exception {
        kcProduct tea = product("{title:'Tea',prices:[{net:'9.99000'}]}"), cake = product("{title:'Cake',prices:[{net:'0.01000'}]}");
        tea.setIsCustomItem(true);
        cake.setIsCustomItem(true);
        mOrder.addOrderItem(tea, 0);
        mOrder.addOrderItem(cake, 0);

        assertEquals(2, mOrder.getCount());
        // 9.99 + 0.01 = 10.00 with no VAT added, and the first line is sent as the string 9.99000
        // with quantity 1.
        assertEquals(10.00, mOrder.getGrossAmount(), 1e-9);
        assertEquals(0, mOrder.calculateAmounts().taxAmount(), 0);
        JSONArray items = (JSONArray) mOrder.getJsonCustomItems();
        assertEquals("9.99000", items.getJSONObject(0).getString("amount"));
        assertEquals(1, items.getJSONObject(0).getInt("quantity"));
    }

    private static kcProduct product(String json) throws Exception {
        return new kcProduct(new JSONObject(json));
    }
}
