// Stand-in for the Shopify Mobile Buy SDK's Storefront schema, written for this project: only the members the
// app calls, with real behaviour (builders emit GraphQL text, response types read Gson JSON and are Serializable).
package com.shopify.buy3;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.shopify.graphql.support.AbstractResponse;
import com.shopify.graphql.support.Arguments;
import com.shopify.graphql.support.ID;
import com.shopify.graphql.support.Node;
import com.shopify.graphql.support.Query;
import com.shopify.graphql.support.SchemaViolationError;
import java.io.Serializable;
import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Objects;

public final class Storefront {
    private Storefront() {}

    public static QueryRootQuery query(QueryRootQueryDefinition d) {
        StringBuilder sb = new StringBuilder("{");
        QueryRootQuery q = new QueryRootQuery(sb);
        d.define(q);
        sb.append('}');
        return q;
    }

    public static MutationQuery mutation(MutationQueryDefinition d) {
        StringBuilder sb = new StringBuilder("mutation{");
        MutationQuery q = new MutationQuery(sb);
        d.define(q);
        sb.append('}');
        return q;
    }

    public enum CollectionSortKeys { ID, RELEVANCE, TITLE, UPDATED_AT }

    public enum CurrencyCode {
        /**
         * These are fewer codes than the SDK's CurrencyCode, which has a constant for each
         * currency the API returns. A code missing from this list, such as any not named here,
         * becomes UNKNOWN_VALUE in this stub, where the SDK gives its own constant.
         */
        AUD, CAD, CHF, CNY, CZK, DKK, EUR, GBP, HKD, INR, JPY, NOK, NZD, PLN, SEK, SGD, USD, UNKNOWN_VALUE;

        public static CurrencyCode fromGraphQl(String v) {
            if (v == null) return null;
            try { return valueOf(v); } catch (IllegalArgumentException e) { return UNKNOWN_VALUE; }
        }
    }

    public abstract static class Sel<T extends Sel<T>> extends Query<T> {
        final StringBuilder b;
        Sel(StringBuilder sb) { super(sb); b = sb; }

        T f(String name, Runnable body) { return f(name, null, body); }

        @SuppressWarnings("unchecked") T f(String name) { startField(name); return (T) this; }

        @SuppressWarnings("unchecked") T f(String name, Runnable args, Runnable body) {
            startField(name);
            if (args != null) args.run();
            b.append('{');
            body.run();
            b.append('}');
            return (T) this;
        }

        @SuppressWarnings("unchecked") T on(String type, Runnable body) {
            startInlineFragment(type);
            body.run();
            b.append('}');
            return (T) this;
        }

        @Override public String toString() { return b.toString(); }
    }

    public interface QueryRootQueryDefinition { void define(QueryRootQuery q); }
    public interface MutationQueryDefinition { void define(MutationQuery q); }
    public interface ShopQueryDefinition { void define(ShopQuery q); }
    public interface PaymentSettingsQueryDefinition { void define(PaymentSettingsQuery q); }
    public interface NodeQueryDefinition { void define(NodeQuery q); }
    public interface PageInfoQueryDefinition { void define(PageInfoQuery q); }
    public interface CollectionConnectionQueryDefinition { void define(CollectionConnectionQuery q); }
    public interface CollectionEdgeQueryDefinition { void define(CollectionEdgeQuery q); }
    public interface CollectionQueryDefinition { void define(CollectionQuery q); }
    public interface ProductConnectionQueryDefinition { void define(ProductConnectionQuery q); }
    public interface ProductEdgeQueryDefinition { void define(ProductEdgeQuery q); }
    public interface ProductQueryDefinition { void define(ProductQuery q); }
    public interface ProductVariantConnectionQueryDefinition { void define(ProductVariantConnectionQuery q); }
    public interface ProductVariantEdgeQueryDefinition { void define(ProductVariantEdgeQuery q); }
    public interface ProductVariantQueryDefinition { void define(ProductVariantQuery q); }
    public interface SelectedOptionQueryDefinition { void define(SelectedOptionQuery q); }
    public interface ImageConnectionQueryDefinition { void define(ImageConnectionQuery q); }
    public interface ImageEdgeQueryDefinition { void define(ImageEdgeQuery q); }
    public interface ImageQueryDefinition { void define(ImageQuery q); }
    public interface CheckoutCreatePayloadQueryDefinition { void define(CheckoutCreatePayloadQuery q); }
    public interface CheckoutQueryDefinition { void define(CheckoutQuery q); }
    public interface CheckoutLineItemConnectionQueryDefinition { void define(CheckoutLineItemConnectionQuery q); }
    public interface CheckoutLineItemEdgeQueryDefinition { void define(CheckoutLineItemEdgeQuery q); }
    public interface CheckoutLineItemQueryDefinition { void define(CheckoutLineItemQuery q); }
    public interface MailingAddressQueryDefinition { void define(MailingAddressQuery q); }
    public interface ShippingRateQueryDefinition { void define(ShippingRateQuery q); }
    public interface CollectionsArgumentsDefinition { void define(CollectionsArguments args); }
    public interface ProductsArgumentsDefinition { void define(ProductsArguments args); }
    public interface ImagesArgumentsDefinition { void define(ImagesArguments args); }
    public interface VariantsArgumentsDefinition { void define(VariantsArguments args); }
    public interface LineItemsArgumentsDefinition { void define(LineItemsArguments args); }
    public interface TransformedSrcArgumentsDefinition { void define(TransformedSrcArguments args); }

    /** Arguments of a paginated connection field; null values are left out. */
    public abstract static class PageArgs<A extends PageArgs<A>> extends Arguments {
        final StringBuilder sb;
        PageArgs(StringBuilder sb) { super(sb, true); this.sb = sb; }

        @SuppressWarnings("unchecked") public A first(Integer v) {
            if (v != null) { startArgument("first"); sb.append(v); }
            return (A) this;
        }

        @SuppressWarnings("unchecked") public A after(String v) {
            if (v != null) { startArgument("after"); Query.appendQuotedString(sb, v); }
            return (A) this;
        }
    }

    public static class CollectionsArguments extends PageArgs<CollectionsArguments> {
        CollectionsArguments(StringBuilder sb) { super(sb); }
        public CollectionsArguments sortKey(CollectionSortKeys v) {
            if (v != null) { startArgument("sortKey"); sb.append(v.name()); }
            return this;
        }
    }

    public static class ProductsArguments extends PageArgs<ProductsArguments> { ProductsArguments(StringBuilder sb) { super(sb); } }
    public static class ImagesArguments extends PageArgs<ImagesArguments> { ImagesArguments(StringBuilder sb) { super(sb); } }
    public static class VariantsArguments extends PageArgs<VariantsArguments> { VariantsArguments(StringBuilder sb) { super(sb); } }
    public static class LineItemsArguments extends PageArgs<LineItemsArguments> { LineItemsArguments(StringBuilder sb) { super(sb); } }

    public static class TransformedSrcArguments extends Arguments {
        private final StringBuilder sb;
        TransformedSrcArguments(StringBuilder sb) { super(sb, true); this.sb = sb; }
        public TransformedSrcArguments maxWidth(Integer v) { if (v != null) { startArgument("maxWidth"); sb.append(v); } return this; }
        public TransformedSrcArguments maxHeight(Integer v) { if (v != null) { startArgument("maxHeight"); sb.append(v); } return this; }
    }

    public static class QueryRootQuery extends Sel<QueryRootQuery> {
        QueryRootQuery(StringBuilder sb) { super(sb); }
        public QueryRootQuery shop(ShopQueryDefinition d) { return f("shop", () -> d.define(new ShopQuery(b))); }
        public QueryRootQuery collections(CollectionsArgumentsDefinition a, CollectionConnectionQueryDefinition d) {
            return f("collections", () -> { CollectionsArguments x = new CollectionsArguments(b); a.define(x); Arguments.end(x); },
                    () -> d.define(new CollectionConnectionQuery(b)));
        }
        public QueryRootQuery node(ID id, NodeQueryDefinition d) {
            return f("node", () -> { b.append("(id:"); Query.appendQuotedString(b, id.toString()); b.append(')'); },
                    () -> d.define(new NodeQuery(b)));
        }
    }

    public static class MutationQuery extends Sel<MutationQuery> {
        MutationQuery(StringBuilder sb) { super(sb); }
        public MutationQuery checkoutCreate(CheckoutCreateInput input, CheckoutCreatePayloadQueryDefinition d) {
            return f("checkoutCreate", () -> { b.append("(input:"); input.appendTo(b); b.append(')'); },
                    () -> d.define(new CheckoutCreatePayloadQuery(b)));
        }
    }

    public static class NodeQuery extends Sel<NodeQuery> {
        NodeQuery(StringBuilder sb) { super(sb); f("__typename"); f("id"); }
        public NodeQuery onCollection(CollectionQueryDefinition d) { return on("Collection", () -> d.define(new CollectionQuery(b))); }
        public NodeQuery onProduct(ProductQueryDefinition d) { return on("Product", () -> d.define(new ProductQuery(b))); }
    }

    public static class ShopQuery extends Sel<ShopQuery> {
        ShopQuery(StringBuilder sb) { super(sb); }
        public ShopQuery name() { return f("name"); }
        public ShopQuery moneyFormat() { return f("moneyFormat"); }
        public ShopQuery paymentSettings(PaymentSettingsQueryDefinition d) { return f("paymentSettings", () -> d.define(new PaymentSettingsQuery(b))); }
    }

    public static class PaymentSettingsQuery extends Sel<PaymentSettingsQuery> {
        PaymentSettingsQuery(StringBuilder sb) { super(sb); }
        public PaymentSettingsQuery countryCode() { return f("countryCode"); }
        public PaymentSettingsQuery acceptedCardBrands() { return f("acceptedCardBrands"); }
        public PaymentSettingsQuery currencyCode() { return f("currencyCode"); }
    }

    public static class PageInfoQuery extends Sel<PageInfoQuery> {
        PageInfoQuery(StringBuilder sb) { super(sb); }
        public PageInfoQuery hasNextPage() { return f("hasNextPage"); }
    }

    public static class CollectionConnectionQuery extends Sel<CollectionConnectionQuery> {
        CollectionConnectionQuery(StringBuilder sb) { super(sb); }
        public CollectionConnectionQuery edges(CollectionEdgeQueryDefinition d) { return f("edges", () -> d.define(new CollectionEdgeQuery(b))); }
        public CollectionConnectionQuery pageInfo(PageInfoQueryDefinition d) { return f("pageInfo", () -> d.define(new PageInfoQuery(b))); }
    }

    public static class CollectionEdgeQuery extends Sel<CollectionEdgeQuery> {
        CollectionEdgeQuery(StringBuilder sb) { super(sb); }
        public CollectionEdgeQuery cursor() { return f("cursor"); }
        public CollectionEdgeQuery node(CollectionQueryDefinition d) { return f("node", () -> d.define(new CollectionQuery(b))); }
    }

    public static class CollectionQuery extends Sel<CollectionQuery> {
        CollectionQuery(StringBuilder sb) { super(sb); f("id"); }
        public CollectionQuery title() { return f("title"); }
        public CollectionQuery description() { return f("description"); }
        public CollectionQuery image(ImageQueryDefinition d) { return f("image", () -> d.define(new ImageQuery(b))); }
        public CollectionQuery products(ProductsArgumentsDefinition a, ProductConnectionQueryDefinition d) {
            return f("products", () -> { ProductsArguments x = new ProductsArguments(b); a.define(x); Arguments.end(x); },
                    () -> d.define(new ProductConnectionQuery(b)));
        }
    }

    public static class ProductConnectionQuery extends Sel<ProductConnectionQuery> {
        ProductConnectionQuery(StringBuilder sb) { super(sb); }
        public ProductConnectionQuery edges(ProductEdgeQueryDefinition d) { return f("edges", () -> d.define(new ProductEdgeQuery(b))); }
        public ProductConnectionQuery pageInfo(PageInfoQueryDefinition d) { return f("pageInfo", () -> d.define(new PageInfoQuery(b))); }
    }

    public static class ProductEdgeQuery extends Sel<ProductEdgeQuery> {
        ProductEdgeQuery(StringBuilder sb) { super(sb); }
        public ProductEdgeQuery cursor() { return f("cursor"); }
        public ProductEdgeQuery node(ProductQueryDefinition d) { return f("node", () -> d.define(new ProductQuery(b))); }
    }

    public static class ProductQuery extends Sel<ProductQuery> {
        ProductQuery(StringBuilder sb) { super(sb); f("id"); }
        public ProductQuery title() { return f("title"); }
        public ProductQuery productType() { return f("productType"); }
        public ProductQuery description() { return f("description"); }
        public ProductQuery descriptionHtml() { return f("descriptionHtml"); }
        public ProductQuery createdAt() { return f("createdAt"); }
        public ProductQuery handle() { return f("handle"); }
        public ProductQuery onlineStoreUrl() { return f("onlineStoreUrl"); }
        public ProductQuery vendor() { return f("vendor"); }
        public ProductQuery images(ImagesArgumentsDefinition a, ImageConnectionQueryDefinition d) {
            return f("images", () -> { ImagesArguments x = new ImagesArguments(b); a.define(x); Arguments.end(x); },
                    () -> d.define(new ImageConnectionQuery(b)));
        }
        public ProductQuery variants(VariantsArgumentsDefinition a, ProductVariantConnectionQueryDefinition d) {
            return f("variants", () -> { VariantsArguments x = new VariantsArguments(b); a.define(x); Arguments.end(x); },
                    () -> d.define(new ProductVariantConnectionQuery(b)));
        }
    }

    public static class ProductVariantConnectionQuery extends Sel<ProductVariantConnectionQuery> {
        ProductVariantConnectionQuery(StringBuilder sb) { super(sb); }
        public ProductVariantConnectionQuery edges(ProductVariantEdgeQueryDefinition d) { return f("edges", () -> d.define(new ProductVariantEdgeQuery(b))); }
        public ProductVariantConnectionQuery pageInfo(PageInfoQueryDefinition d) { return f("pageInfo", () -> d.define(new PageInfoQuery(b))); }
    }

    public static class ProductVariantEdgeQuery extends Sel<ProductVariantEdgeQuery> {
        ProductVariantEdgeQuery(StringBuilder sb) { super(sb); }
        public ProductVariantEdgeQuery cursor() { return f("cursor"); }
        public ProductVariantEdgeQuery node(ProductVariantQueryDefinition d) { return f("node", () -> d.define(new ProductVariantQuery(b))); }
    }

    public static class ProductVariantQuery extends Sel<ProductVariantQuery> {
        ProductVariantQuery(StringBuilder sb) { super(sb); f("id"); }
        public ProductVariantQuery title() { return f("title"); }
        public ProductVariantQuery image(ImageQueryDefinition d) { return f("image", () -> d.define(new ImageQuery(b))); }
        public ProductVariantQuery availableForSale() { return f("availableForSale"); }
        public ProductVariantQuery compareAtPrice() { return f("compareAtPrice"); }
        public ProductVariantQuery price() { return f("price"); }
        public ProductVariantQuery selectedOptions(SelectedOptionQueryDefinition d) { return f("selectedOptions", () -> d.define(new SelectedOptionQuery(b))); }
    }

    public static class SelectedOptionQuery extends Sel<SelectedOptionQuery> {
        SelectedOptionQuery(StringBuilder sb) { super(sb); }
        public SelectedOptionQuery name() { return f("name"); }
        public SelectedOptionQuery value() { return f("value"); }
    }

    public static class ImageConnectionQuery extends Sel<ImageConnectionQuery> {
        ImageConnectionQuery(StringBuilder sb) { super(sb); }
        public ImageConnectionQuery edges(ImageEdgeQueryDefinition d) { return f("edges", () -> d.define(new ImageEdgeQuery(b))); }
        public ImageConnectionQuery pageInfo(PageInfoQueryDefinition d) { return f("pageInfo", () -> d.define(new PageInfoQuery(b))); }
    }

    public static class ImageEdgeQuery extends Sel<ImageEdgeQuery> {
        ImageEdgeQuery(StringBuilder sb) { super(sb); }
        public ImageEdgeQuery cursor() { return f("cursor"); }
        public ImageEdgeQuery node(ImageQueryDefinition d) { return f("node", () -> d.define(new ImageQuery(b))); }
    }

    public static class ImageQuery extends Sel<ImageQuery> {
        ImageQuery(StringBuilder sb) { super(sb); }
        public ImageQuery id() { return f("id"); }
        public ImageQuery altText() { return f("altText"); }
        public ImageQuery originalSrc() { return f("originalSrc"); }
        public ImageQuery transformedSrc() { return f("transformedSrc"); }
        public ImageQuery transformedSrc(TransformedSrcArgumentsDefinition a) {
            startField("transformedSrc");
            TransformedSrcArguments x = new TransformedSrcArguments(b);
            a.define(x);
            Arguments.end(x);
            return this;
        }
    }

    public static class CheckoutCreatePayloadQuery extends Sel<CheckoutCreatePayloadQuery> {
        CheckoutCreatePayloadQuery(StringBuilder sb) { super(sb); }
        public CheckoutCreatePayloadQuery checkout(CheckoutQueryDefinition d) { return f("checkout", () -> d.define(new CheckoutQuery(b))); }
    }

    public static class CheckoutQuery extends Sel<CheckoutQuery> {
        CheckoutQuery(StringBuilder sb) { super(sb); f("id"); }
        public CheckoutQuery ready() { return f("ready"); }
        public CheckoutQuery requiresShipping() { return f("requiresShipping"); }
        public CheckoutQuery taxesIncluded() { return f("taxesIncluded"); }
        public CheckoutQuery email() { return f("email"); }
        public CheckoutQuery note() { return f("note"); }
        public CheckoutQuery webUrl() { return f("webUrl"); }
        public CheckoutQuery currencyCode() { return f("currencyCode"); }
        public CheckoutQuery subtotalPrice() { return f("subtotalPrice"); }
        public CheckoutQuery totalTax() { return f("totalTax"); }
        public CheckoutQuery totalPrice() { return f("totalPrice"); }
        public CheckoutQuery paymentDue() { return f("paymentDue"); }
        public CheckoutQuery shippingAddress(MailingAddressQueryDefinition d) { return f("shippingAddress", () -> d.define(new MailingAddressQuery(b))); }
        public CheckoutQuery shippingLine(ShippingRateQueryDefinition d) { return f("shippingLine", () -> d.define(new ShippingRateQuery(b))); }
        public CheckoutQuery lineItems(LineItemsArgumentsDefinition a, CheckoutLineItemConnectionQueryDefinition d) {
            return f("lineItems", () -> { LineItemsArguments x = new LineItemsArguments(b); a.define(x); Arguments.end(x); },
                    () -> d.define(new CheckoutLineItemConnectionQuery(b)));
        }
    }

    public static class CheckoutLineItemConnectionQuery extends Sel<CheckoutLineItemConnectionQuery> {
        CheckoutLineItemConnectionQuery(StringBuilder sb) { super(sb); }
        public CheckoutLineItemConnectionQuery edges(CheckoutLineItemEdgeQueryDefinition d) { return f("edges", () -> d.define(new CheckoutLineItemEdgeQuery(b))); }
        public CheckoutLineItemConnectionQuery pageInfo(PageInfoQueryDefinition d) { return f("pageInfo", () -> d.define(new PageInfoQuery(b))); }
    }

    public static class CheckoutLineItemEdgeQuery extends Sel<CheckoutLineItemEdgeQuery> {
        CheckoutLineItemEdgeQuery(StringBuilder sb) { super(sb); }
        public CheckoutLineItemEdgeQuery cursor() { return f("cursor"); }
        public CheckoutLineItemEdgeQuery node(CheckoutLineItemQueryDefinition d) { return f("node", () -> d.define(new CheckoutLineItemQuery(b))); }
    }

    public static class CheckoutLineItemQuery extends Sel<CheckoutLineItemQuery> {
        CheckoutLineItemQuery(StringBuilder sb) { super(sb); }
        public CheckoutLineItemQuery title() { return f("title"); }
        public CheckoutLineItemQuery quantity() { return f("quantity"); }
        public CheckoutLineItemQuery variant(ProductVariantQueryDefinition d) { return f("variant", () -> d.define(new ProductVariantQuery(b))); }
    }

    public static class MailingAddressQuery extends Sel<MailingAddressQuery> {
        MailingAddressQuery(StringBuilder sb) { super(sb); }
        public MailingAddressQuery firstName() { return f("firstName"); }
        public MailingAddressQuery lastName() { return f("lastName"); }
        public MailingAddressQuery phone() { return f("phone"); }
        public MailingAddressQuery address1() { return f("address1"); }
        public MailingAddressQuery address2() { return f("address2"); }
        public MailingAddressQuery city() { return f("city"); }
        public MailingAddressQuery country() { return f("country"); }
        public MailingAddressQuery countryCodeV2() { return f("countryCodeV2"); }
        public MailingAddressQuery province() { return f("province"); }
        public MailingAddressQuery provinceCode() { return f("provinceCode"); }
        public MailingAddressQuery zip() { return f("zip"); }
    }

    public static class ShippingRateQuery extends Sel<ShippingRateQuery> {
        ShippingRateQuery(StringBuilder sb) { super(sb); }
        public ShippingRateQuery handle() { return f("handle"); }
        public ShippingRateQuery title() { return f("title"); }
        public ShippingRateQuery price() { return f("price"); }
    }

    // ---- inputs (written into the query text as GraphQL input objects) ----

    interface InputValue extends Serializable { void appendTo(StringBuilder sb); }

    static void appendList(StringBuilder sb, List<? extends InputValue> items) {
        sb.append('[');
        for (int i = 0; i < items.size(); i++) {
            if (i > 0) sb.append(',');
            items.get(i).appendTo(sb);
        }
        sb.append(']');
    }

    public static class AttributeInput implements InputValue {
        private String key, value;
        public AttributeInput(String key, String value) { setKey(key); setValue(value); }
        public String getKey() { return key; }
        public void setKey(String v) { key = Objects.requireNonNull(v, "key"); }
        public String getValue() { return value; }
        public void setValue(String v) { value = Objects.requireNonNull(v, "value"); }
        @Override public void appendTo(StringBuilder sb) {
            sb.append("{key:");
            Query.appendQuotedString(sb, key);
            sb.append(",value:");
            Query.appendQuotedString(sb, value);
            sb.append('}');
        }
    }

    public static class CheckoutLineItemInput implements InputValue {
        private int quantity;
        private ID variantId;
        private List<AttributeInput> customAttributes;
        public CheckoutLineItemInput(int quantity, ID variantId) { this.quantity = quantity; setVariantId(variantId); }
        public int getQuantity() { return quantity; }
        public void setQuantity(int v) { quantity = v; }
        public ID getVariantId() { return variantId; }
        public void setVariantId(ID v) { variantId = Objects.requireNonNull(v, "variantId"); }
        public List<AttributeInput> getCustomAttributes() { return customAttributes; }
        public void setCustomAttributes(List<AttributeInput> v) { customAttributes = v; }
        @Override public void appendTo(StringBuilder sb) {
            sb.append("{quantity:").append(quantity).append(",variantId:");
            Query.appendQuotedString(sb, variantId.toString());
            if (customAttributes != null) { sb.append(",customAttributes:"); appendList(sb, customAttributes); }
            sb.append('}');
        }
    }

    public static class CheckoutCreateInput implements InputValue {
        private List<CheckoutLineItemInput> lineItems;
        private Boolean allowPartialAddresses;
        public CheckoutCreateInput() {}
        public List<CheckoutLineItemInput> getLineItems() { return lineItems; }
        public void setLineItems(List<CheckoutLineItemInput> v) { lineItems = v; }
        public Boolean getAllowPartialAddresses() { return allowPartialAddresses; }
        public void setAllowPartialAddresses(Boolean v) { allowPartialAddresses = v; }
        @Override public void appendTo(StringBuilder sb) {
            sb.append('{');
            if (lineItems != null) { sb.append("lineItems:"); appendList(sb, lineItems); }
            if (allowPartialAddresses != null) { sb.append(lineItems != null ? "," : "").append("allowPartialAddresses:").append(allowPartialAddresses); }
            sb.append('}');
        }
    }

    // ---- response types (values kept in AbstractResponse.responseData, so they serialize with it) ----

    static final Object SKIP = new Object();

    interface Reader<X> { X read(JsonElement e) throws SchemaViolationError; }

    public abstract static class Obj<T extends Obj<T>> extends AbstractResponse<T> {
        Obj() {}

        Obj(JsonObject json) throws SchemaViolationError {
            for (Map.Entry<String, JsonElement> e : json.entrySet()) {
                String key = e.getKey(), field = getFieldName(key);
                JsonElement v = e.getValue();
                Object o = v == null || v.isJsonNull() ? null : "__typename".equals(field) ? jsonAsString(v, key) : read(field, v);
                // An unexpected field is dropped here without error: read returns SKIP for any
                // name it does not list. The SDK's generated response classes instead throw
                // SchemaViolationError for a field they do not know.
                if (o != SKIP) responseData.put(key, o);
            }
        }

        abstract Object read(String field, JsonElement v) throws SchemaViolationError;

        @SuppressWarnings("unchecked") <X> X val(String key) { return (X) get(key); }
        /**
         * Unlike the SDK's generated setters, which put the value in optimisticData under
         * getKey(field) and return the object for chaining, the setters here write responseData
         * under the bare field name and return nothing.
         */
        void set(String key, Object v) { optimisticData.remove(key); responseData.put(key, v); }

        String str(JsonElement v, String f) throws SchemaViolationError { return jsonAsString(v, f); }
        JsonObject obj(JsonElement v, String f) throws SchemaViolationError { return jsonAsObject(v, f); }
        ID id(JsonElement v, String f) throws SchemaViolationError { return new ID(jsonAsString(v, f)); }

        BigDecimal money(JsonElement v, String f) throws SchemaViolationError {
            JsonElement m = v.isJsonObject() ? v.getAsJsonObject().get("amount") : v;
            try {
                if (m != null && m.isJsonPrimitive()) return new BigDecimal(m.getAsString());
            } catch (NumberFormatException ignored) { }
            throw new SchemaViolationError(this, f, v);
        }

        <X> ArrayList<X> list(JsonElement v, String f, Reader<X> r) throws SchemaViolationError {
            ArrayList<X> out = new ArrayList<>();
            for (JsonElement e : jsonAsArray(v, f)) out.add(e.isJsonNull() ? null : r.read(e));
            return out;
        }

        @Override public boolean unwrapsToObject(String key) { return false; }
    }

    static Node readNode(JsonObject o) throws SchemaViolationError {
        JsonElement t = o.get("__typename");
        String type = t != null && t.isJsonPrimitive() ? t.getAsString() : "";
        switch (type) {
            case "Collection": return new Collection(o);
            case "Product": return new Product(o);
            case "ProductVariant": return new ProductVariant(o);
            case "Checkout": return new Checkout(o);
            // Any other __typename, or none, gives a null node in this stub, whereas the SDK wraps
            // such an object in UnknownNode.
            default: return null;
        }
    }

    public static class QueryRoot extends Obj<QueryRoot> {
        public QueryRoot() {} public QueryRoot(JsonObject json) throws SchemaViolationError { super(json); }
        @Override Object read(String f, JsonElement v) throws SchemaViolationError {
            switch (f) {
                case "shop": return new Shop(obj(v, f));
                case "collections": return new CollectionConnection(obj(v, f));
                case "node": return readNode(obj(v, f));
                default: return SKIP;
            }
        }
        public Shop getShop() { return val("shop"); } public void setShop(Shop v) { set("shop", v); }
        public CollectionConnection getCollections() { return val("collections"); } public void setCollections(CollectionConnection v) { set("collections", v); }
        public Node getNode() { return val("node"); } public void setNode(Node v) { set("node", v); }
    }

    public static class Mutation extends Obj<Mutation> {
        public Mutation() {} public Mutation(JsonObject json) throws SchemaViolationError { super(json); }
        @Override Object read(String f, JsonElement v) throws SchemaViolationError {
            return f.equals("checkoutCreate") ? new CheckoutCreatePayload(obj(v, f)) : SKIP;
        }
        public CheckoutCreatePayload getCheckoutCreate() { return val("checkoutCreate"); } public void setCheckoutCreate(CheckoutCreatePayload v) { set("checkoutCreate", v); }
    }

    public static class CheckoutCreatePayload extends Obj<CheckoutCreatePayload> {
        public CheckoutCreatePayload() {} public CheckoutCreatePayload(JsonObject json) throws SchemaViolationError { super(json); }
        @Override Object read(String f, JsonElement v) throws SchemaViolationError {
            switch (f) {
                case "checkout": return new Checkout(obj(v, f));
                default: return SKIP;
            }
        }
        public Checkout getCheckout() { return val("checkout"); } public void setCheckout(Checkout v) { set("checkout", v); }
    }

    public static class Shop extends Obj<Shop> {
        public Shop() {} public Shop(JsonObject json) throws SchemaViolationError { super(json); }
        @Override Object read(String f, JsonElement v) throws SchemaViolationError {
            switch (f) {
                case "name": case "moneyFormat": return str(v, f);
                case "paymentSettings": return new PaymentSettings(obj(v, f));
                default: return SKIP;
            }
        }
        public String getName() { return val("name"); } public void setName(String v) { set("name", v); }
        public String getMoneyFormat() { return val("moneyFormat"); } public void setMoneyFormat(String v) { set("moneyFormat", v); }
        public PaymentSettings getPaymentSettings() { return val("paymentSettings"); } public void setPaymentSettings(PaymentSettings v) { set("paymentSettings", v); }
    }

    public static class PaymentSettings extends Obj<PaymentSettings> {
        public PaymentSettings() {} public PaymentSettings(JsonObject json) throws SchemaViolationError { super(json); }
        @Override Object read(String f, JsonElement v) throws SchemaViolationError {
            switch (f) {
                case "countryCode": return str(v, f);
                case "currencyCode": return CurrencyCode.fromGraphQl(str(v, f));
                case "acceptedCardBrands": return list(v, f, e -> str(e, f));
                default: return SKIP;
            }
        }
        public String getCountryCode() { return val("countryCode"); } public void setCountryCode(String v) { set("countryCode", v); }
        public CurrencyCode getCurrencyCode() { return val("currencyCode"); } public void setCurrencyCode(CurrencyCode v) { set("currencyCode", v); }
        public List<String> getAcceptedCardBrands() { return val("acceptedCardBrands"); } public void setAcceptedCardBrands(List<String> v) { set("acceptedCardBrands", v); }
    }

    public static class PageInfo extends Obj<PageInfo> {
        public PageInfo() {} public PageInfo(JsonObject json) throws SchemaViolationError { super(json); }
        @Override Object read(String f, JsonElement v) throws SchemaViolationError {
            return f.equals("hasNextPage") ? jsonAsBoolean(v, f) : SKIP;
        }
        public Boolean getHasNextPage() { return val("hasNextPage"); } public void setHasNextPage(Boolean v) { set("hasNextPage", v); }
    }

    public abstract static class Connection<C extends Connection<C, E>, E> extends Obj<C> {
        Connection() {} Connection(JsonObject json) throws SchemaViolationError { super(json); }
        abstract E newEdge(JsonObject o) throws SchemaViolationError;
        @Override Object read(String f, JsonElement v) throws SchemaViolationError {
            switch (f) {
                case "edges": return list(v, f, e -> newEdge(obj(e, f)));
                case "pageInfo": return new PageInfo(obj(v, f));
                default: return SKIP;
            }
        }
        public List<E> getEdges() { return val("edges"); } public void setEdges(List<E> v) { set("edges", v); }
        public PageInfo getPageInfo() { return val("pageInfo"); } public void setPageInfo(PageInfo v) { set("pageInfo", v); }
    }

    public abstract static class Edge<E extends Edge<E, N>, N> extends Obj<E> {
        Edge() {} Edge(JsonObject json) throws SchemaViolationError { super(json); }
        abstract N newNode(JsonObject o) throws SchemaViolationError;
        @Override Object read(String f, JsonElement v) throws SchemaViolationError {
            switch (f) {
                case "cursor": return str(v, f);
                case "node": return newNode(obj(v, f));
                default: return SKIP;
            }
        }
        public String getCursor() { return val("cursor"); } public void setCursor(String v) { set("cursor", v); }
        public N getNode() { return val("node"); } public void setNode(N v) { set("node", v); }
    }

    public static class CollectionConnection extends Connection<CollectionConnection, CollectionEdge> {
        public CollectionConnection() {} public CollectionConnection(JsonObject json) throws SchemaViolationError { super(json); }
        @Override CollectionEdge newEdge(JsonObject o) throws SchemaViolationError { return new CollectionEdge(o); }
    }

    public static class CollectionEdge extends Edge<CollectionEdge, Collection> {
        public CollectionEdge() {} public CollectionEdge(JsonObject json) throws SchemaViolationError { super(json); }
        @Override Collection newNode(JsonObject o) throws SchemaViolationError { return new Collection(o); }
    }

    public static class ProductConnection extends Connection<ProductConnection, ProductEdge> {
        public ProductConnection() {} public ProductConnection(JsonObject json) throws SchemaViolationError { super(json); }
        @Override ProductEdge newEdge(JsonObject o) throws SchemaViolationError { return new ProductEdge(o); }
    }

    public static class ProductEdge extends Edge<ProductEdge, Product> {
        public ProductEdge() {} public ProductEdge(JsonObject json) throws SchemaViolationError { super(json); }
        @Override Product newNode(JsonObject o) throws SchemaViolationError { return new Product(o); }
    }

    public static class ProductVariantConnection extends Connection<ProductVariantConnection, ProductVariantEdge> {
        public ProductVariantConnection() {} public ProductVariantConnection(JsonObject json) throws SchemaViolationError { super(json); }
        @Override ProductVariantEdge newEdge(JsonObject o) throws SchemaViolationError { return new ProductVariantEdge(o); }
    }

    public static class ProductVariantEdge extends Edge<ProductVariantEdge, ProductVariant> {
        public ProductVariantEdge() {} public ProductVariantEdge(JsonObject json) throws SchemaViolationError { super(json); }
        @Override ProductVariant newNode(JsonObject o) throws SchemaViolationError { return new ProductVariant(o); }
    }

    public static class ImageConnection extends Connection<ImageConnection, ImageEdge> {
        public ImageConnection() {} public ImageConnection(JsonObject json) throws SchemaViolationError { super(json); }
        @Override ImageEdge newEdge(JsonObject o) throws SchemaViolationError { return new ImageEdge(o); }
    }

    public static class ImageEdge extends Edge<ImageEdge, Image> {
        public ImageEdge() {} public ImageEdge(JsonObject json) throws SchemaViolationError { super(json); }
        @Override Image newNode(JsonObject o) throws SchemaViolationError { return new Image(o); }
    }

    public static class CheckoutLineItemConnection extends Connection<CheckoutLineItemConnection, CheckoutLineItemEdge> {
        public CheckoutLineItemConnection() {} public CheckoutLineItemConnection(JsonObject json) throws SchemaViolationError { super(json); }
        @Override CheckoutLineItemEdge newEdge(JsonObject o) throws SchemaViolationError { return new CheckoutLineItemEdge(o); }
    }

    public static class CheckoutLineItemEdge extends Edge<CheckoutLineItemEdge, CheckoutLineItem> {
        public CheckoutLineItemEdge() {} public CheckoutLineItemEdge(JsonObject json) throws SchemaViolationError { super(json); }
        @Override CheckoutLineItem newNode(JsonObject o) throws SchemaViolationError { return new CheckoutLineItem(o); }
    }


    public static class Collection extends Obj<Collection> implements Node {
        public Collection() {} public Collection(JsonObject json) throws SchemaViolationError { super(json); }
        @Override Object read(String f, JsonElement v) throws SchemaViolationError {
            switch (f) {
                case "id": return id(v, f);
                case "title": case "description": return str(v, f);
                case "image": return new Image(obj(v, f));
                case "products": return new ProductConnection(obj(v, f));
                default: return SKIP;
            }
        }
        @Override public String getGraphQlTypeName() { return "Collection"; }
        @Override public ID getId() { return val("id"); } public void setId(ID v) { set("id", v); }
        public String getTitle() { return val("title"); } public void setTitle(String v) { set("title", v); }
        public String getDescription() { return val("description"); } public void setDescription(String v) { set("description", v); }
        public Image getImage() { return val("image"); } public void setImage(Image v) { set("image", v); }
        public ProductConnection getProducts() { return val("products"); } public void setProducts(ProductConnection v) { set("products", v); }
    }

    public static class Product extends Obj<Product> implements Node {
        public Product() {} public Product(JsonObject json) throws SchemaViolationError { super(json); }
        @Override Object read(String f, JsonElement v) throws SchemaViolationError {
            switch (f) {
                case "id": return id(v, f);
                case "title": case "productType": case "description": case "descriptionHtml": case "createdAt":
                case "handle": case "onlineStoreUrl": case "vendor": return str(v, f);
                case "images": return new ImageConnection(obj(v, f));
                case "variants": return new ProductVariantConnection(obj(v, f));
                default: return SKIP;
            }
        }
        @Override public String getGraphQlTypeName() { return "Product"; }
        @Override public ID getId() { return val("id"); } public void setId(ID v) { set("id", v); }
        public String getTitle() { return val("title"); } public void setTitle(String v) { set("title", v); }
        public String getProductType() { return val("productType"); } public void setProductType(String v) { set("productType", v); }
        public String getDescription() { return val("description"); } public void setDescription(String v) { set("description", v); }
        public String getDescriptionHtml() { return val("descriptionHtml"); } public void setDescriptionHtml(String v) { set("descriptionHtml", v); }
        public String getCreatedAt() { return val("createdAt"); } public void setCreatedAt(String v) { set("createdAt", v); }
        public String getHandle() { return val("handle"); } public void setHandle(String v) { set("handle", v); }
        public String getOnlineStoreUrl() { return val("onlineStoreUrl"); } public void setOnlineStoreUrl(String v) { set("onlineStoreUrl", v); }
        public String getVendor() { return val("vendor"); } public void setVendor(String v) { set("vendor", v); }
        public ImageConnection getImages() { return val("images"); } public void setImages(ImageConnection v) { set("images", v); }
        public ProductVariantConnection getVariants() { return val("variants"); } public void setVariants(ProductVariantConnection v) { set("variants", v); }
    }

    public static class ProductVariant extends Obj<ProductVariant> implements Node {
        public ProductVariant() {} public ProductVariant(JsonObject json) throws SchemaViolationError { super(json); }
        @Override Object read(String f, JsonElement v) throws SchemaViolationError {
            switch (f) {
                case "id": return id(v, f);
                case "title": return str(v, f);
                case "image": return new Image(obj(v, f));
                case "availableForSale": return jsonAsBoolean(v, f);
                case "price": case "compareAtPrice": return money(v, f);
                case "selectedOptions": return list(v, f, e -> new SelectedOption(obj(e, f)));
                default: return SKIP;
            }
        }
        @Override public String getGraphQlTypeName() { return "ProductVariant"; }
        @Override public ID getId() { return val("id"); } public void setId(ID v) { set("id", v); }
        public String getTitle() { return val("title"); } public void setTitle(String v) { set("title", v); }
        public Image getImage() { return val("image"); } public void setImage(Image v) { set("image", v); }
        public Boolean getAvailableForSale() { return val("availableForSale"); } public void setAvailableForSale(Boolean v) { set("availableForSale", v); }
        public BigDecimal getPrice() { return val("price"); } public void setPrice(BigDecimal v) { set("price", v); }
        public BigDecimal getCompareAtPrice() { return val("compareAtPrice"); } public void setCompareAtPrice(BigDecimal v) { set("compareAtPrice", v); }
        public List<SelectedOption> getSelectedOptions() { return val("selectedOptions"); } public void setSelectedOptions(List<SelectedOption> v) { set("selectedOptions", v); }
    }

    public static class SelectedOption extends Obj<SelectedOption> {
        public SelectedOption() {} public SelectedOption(JsonObject json) throws SchemaViolationError { super(json); }
        @Override Object read(String f, JsonElement v) throws SchemaViolationError {
            return f.equals("name") || f.equals("value") ? str(v, f) : SKIP;
        }
        public String getName() { return val("name"); } public void setName(String v) { set("name", v); }
        public String getValue() { return val("value"); } public void setValue(String v) { set("value", v); }
    }

    public static class Image extends Obj<Image> {
        public Image() {} public Image(JsonObject json) throws SchemaViolationError { super(json); }
        @Override Object read(String f, JsonElement v) throws SchemaViolationError {
            switch (f) {
                case "id": return id(v, f);
                case "altText": case "transformedSrc": case "originalSrc": return str(v, f);
                default: return SKIP;
            }
        }
        public ID getId() { return val("id"); } public void setId(ID v) { set("id", v); }
        public String getAltText() { return val("altText"); } public void setAltText(String v) { set("altText", v); }
        public String getTransformedSrc() { return val("transformedSrc"); } public void setTransformedSrc(String v) { set("transformedSrc", v); }
        public String getOriginalSrc() { return val("originalSrc"); } public void setOriginalSrc(String v) { set("originalSrc", v); }
    }

    public static class Checkout extends Obj<Checkout> implements Node {
        public Checkout() {} public Checkout(JsonObject json) throws SchemaViolationError { super(json); }
        @Override Object read(String f, JsonElement v) throws SchemaViolationError {
            switch (f) {
                case "id": return id(v, f);
                case "webUrl": case "email": case "note": return str(v, f);
                case "ready": case "requiresShipping": case "taxesIncluded": return jsonAsBoolean(v, f);
                case "currencyCode": return CurrencyCode.fromGraphQl(str(v, f));
                case "subtotalPrice": case "totalTax": case "totalPrice": case "paymentDue": return money(v, f);
                case "lineItems": return new CheckoutLineItemConnection(obj(v, f));
                default: return SKIP;
            }
        }
        @Override public String getGraphQlTypeName() { return "Checkout"; }
        @Override public ID getId() { return val("id"); } public void setId(ID v) { set("id", v); }
        public String getWebUrl() { return val("webUrl"); } public void setWebUrl(String v) { set("webUrl", v); }
        public Boolean getReady() { return val("ready"); } public void setReady(Boolean v) { set("ready", v); }
        public Boolean getRequiresShipping() { return val("requiresShipping"); } public void setRequiresShipping(Boolean v) { set("requiresShipping", v); }
        public Boolean getTaxesIncluded() { return val("taxesIncluded"); } public void setTaxesIncluded(Boolean v) { set("taxesIncluded", v); }
        public String getEmail() { return val("email"); } public void setEmail(String v) { set("email", v); }
        public String getNote() { return val("note"); } public void setNote(String v) { set("note", v); }
        public CurrencyCode getCurrencyCode() { return val("currencyCode"); } public void setCurrencyCode(CurrencyCode v) { set("currencyCode", v); }
        public BigDecimal getSubtotalPrice() { return val("subtotalPrice"); } public void setSubtotalPrice(BigDecimal v) { set("subtotalPrice", v); }
        public BigDecimal getTotalTax() { return val("totalTax"); } public void setTotalTax(BigDecimal v) { set("totalTax", v); }
        public BigDecimal getTotalPrice() { return val("totalPrice"); } public void setTotalPrice(BigDecimal v) { set("totalPrice", v); }
        public BigDecimal getPaymentDue() { return val("paymentDue"); } public void setPaymentDue(BigDecimal v) { set("paymentDue", v); }
        public CheckoutLineItemConnection getLineItems() { return val("lineItems"); } public void setLineItems(CheckoutLineItemConnection v) { set("lineItems", v); }
    }

    public static class CheckoutLineItem extends Obj<CheckoutLineItem> {
        public CheckoutLineItem() {} public CheckoutLineItem(JsonObject json) throws SchemaViolationError { super(json); }
        @Override Object read(String f, JsonElement v) throws SchemaViolationError {
            switch (f) {
                case "title": return str(v, f);
                case "quantity": return jsonAsInteger(v, f);
                case "variant": return new ProductVariant(obj(v, f));
                default: return SKIP;
            }
        }
        public String getTitle() { return val("title"); } public void setTitle(String v) { set("title", v); }
        public Integer getQuantity() { return val("quantity"); } public void setQuantity(Integer v) { set("quantity", v); }
        public ProductVariant getVariant() { return val("variant"); } public void setVariant(ProductVariant v) { set("variant", v); }
    }


}
