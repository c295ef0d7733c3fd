/*
 * Shows one step of a product option picker: a list with one row per distinct value of the option
 * named by the "key" extra, or one row per variant when the key is "None". onCreate reads the
 * product, variants and key from the intent, wires the adapter and then fills workingVariants,
 * which the adapter reads directly. Tapping a row narrows the variants to those sharing the tapped
 * option value and starts whatever intent ProductOptionsHelpers returns for the next step.
 */
package ie.zenbeza.zenbeza.activities

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.util.Log
import android.view.LayoutInflater
import android.view.ViewGroup
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.shopify.buy3.Storefront.Product
import com.shopify.buy3.Storefront.ProductVariant
import com.squareup.picasso.Picasso
import ie.zenbeza.zenbeza.R
import ie.zenbeza.zenbeza.helpers.ProductOptionsHelpers
import ie.zenbeza.zenbeza.shopify.util.Util
import kotlinx.android.synthetic.main.products_options_list_item.view.*

// Size unit depends on the shop region
fun String.formatSize(): String {
    // The subject is the literal "ie", so the "uk", "ie" branch is taken; for example "90" becomes
    // "90cm".
    return when ("ie"){
        "uk", "ie" -> "${this}cm"
        "us" -> "${this}\""
        else -> this
    }
}

class ProductOptionsActivity : BaseActivity() {

    companion object {
        /**
         * The key defaults to "None", which loadWorkingVariants and bind treat as listing every
         * variant without grouping by an option.
         */
        fun newIntent(context: Context, product: Product, variants: ArrayList<ProductVariant>, key: String = "None"): Intent {
            val productOptionsIntent = Intent(context, ProductOptionsActivity::class.java)
            productOptionsIntent.putExtra("product", product)
            productOptionsIntent.putExtra("variants", variants)
            productOptionsIntent.putExtra("key", key)
            return productOptionsIntent
        }
    }

    private lateinit var productsOptionsAdapter: ProductsOptionsListAdapter
    private lateinit var productsOptionsManager: RecyclerView.LayoutManager

    var product: Product? = null
    /**
     * Holds only the ProductVariant entries from the intent; every later filtering step starts
     * from this list.
     */
    private var limitedVariants = ArrayList<ProductVariant>()
    /**
     * Holds the rows the adapter shows; it is filled once by loadWorkingVariants.
     */
    private var workingVariants = ArrayList<ProductVariant>()
    private var keyName: String? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_products_options)

        product = intent.extras?.get("product") as Product
        // The extra is read as an untyped list, so the loop keeps ProductVariant items and
        // silently drops anything else.
        val variants = intent.extras?.get("variants") as ArrayList<*>
        for(variant in variants) {
            when(variant){
                is ProductVariant -> limitedVariants.add(variant)
            }
        }
        keyName = intent.extras?.get("key") as String

        title = "Select ${keyName}"

        // The adapter must be assigned before loadWorkingVariants runs, because that method calls
        // notifyDataSetChanged on this lateinit property.
        this.productsOptionsAdapter = ProductsOptionsListAdapter{ productVariant -> handleNextStep(productVariant) }
        this.productsOptionsManager = LinearLayoutManager(this)
        findViewById<RecyclerView>(R.id.productsOptionsRecyclerView).apply {
            adapter = productsOptionsAdapter
        }
        findViewById<RecyclerView>(R.id.productsOptionsRecyclerView).layoutManager = productsOptionsManager

        loadWorkingVariants()
    }

    /**
     * Finds the clicked variant's value for keyName, then gathers every variant in limitedVariants
     * with the same value. For example, with key "Size", clicking a 90 variant keeps all 90
     * variants whatever their other options. If the clicked variant has no option named keyName,
     * the value stays "" and only variants whose option value is "" match.
     */
    private fun handleNextStep(productVariant: ProductVariant) {
        val nextVariants = ArrayList<ProductVariant>()
        var selectedOptionName = ""

        for(property in productVariant.selectedOptions){
            if(property.name == keyName){
                selectedOptionName = property.value
            }
        }

        for(variant in limitedVariants){
            variant.selectedOptions?.let{
                if (it.size > 0){
                    for(option in variant.selectedOptions){
                        if(option.name == keyName && option.value == selectedOptionName){
                            nextVariants.add(variant)
                        }
                    }
                }
            }
        }

        startActivity(ProductOptionsHelpers.getNextStepViewController(this, keyName, nextVariants, product!!))
    }

    private fun loadWorkingVariants(){
        val listOfUsedNames = mutableListOf<String>()
        // With "None", workingVariants becomes the same list object as limitedVariants, not a
        // copy.
        if (keyName == "None") {
            workingVariants = limitedVariants} else{
            // Keeps the first variant seen for each distinct value of the keyed option. For
            // example, (90, Red), (90, Blue), (120, Red) with key "Size" yields the rows 90 (Red)
            // and 120.
            for (variant in limitedVariants) {
                variant.selectedOptions?.let {
                    if (it.size > 0) {
                        for (option in variant.selectedOptions) {
                            if (option.name == keyName && !listOfUsedNames.contains(option.value)) {
                                listOfUsedNames.add(option.value)
                                workingVariants.add(variant)
                            }
                        }
                    }
                }
            }
        }

        productsOptionsAdapter.notifyDataSetChanged()
    }

    inner class ProductsOptionsListAdapter (private val clickListener: (ProductVariant) -> Unit) : RecyclerView.Adapter<ProductsOptionsListAdapter.ProductsOptionsListViewHolder>(){

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ProductsOptionsListViewHolder {
            val layout = LayoutInflater.from(parent.context).inflate(R.layout.products_options_list_item, parent, false) as ConstraintLayout
            return ProductsOptionsListViewHolder(layout, keyName!!)
        }

        override fun getItemCount(): Int {
            Log.d("ProductOptionsActivity", "Variants To Show: ${workingVariants.size}")
            return workingVariants.size
        }

        override fun onBindViewHolder(holder: ProductsOptionsListViewHolder, position: Int) {
            val variant = workingVariants[position]
            holder.bind(variant, clickListener)
        }

        /**
         * This keyName parameter shadows the activity's nullable field, so bind works with a
         * non-null copy.
         */
        inner class ProductsOptionsListViewHolder(val layout: ConstraintLayout, val keyName: String) : RecyclerView.ViewHolder(layout){

            fun bind(variant: ProductVariant, clickListener: (ProductVariant) -> Unit){

                var optionName = ""
                // Spaces become underscores so the title can form part of an asset file name, e.g.
                // "Zen Bed" becomes "zen_bed".
                val productTitle = product!!.title.toLowerCase().replace(" ","_")

                if (keyName == "None") {
                    // When the title already equals the price text, only the title is shown so the
                    // price is not repeated.
                    if(variant.title == variant.price.toString()){
                        layout.itemName.text = variant.title
                    } else {
                        layout.itemName.text =
                                variant.title + " - " + Util.currencyFormatted(variant.price)
                    }
                } else {
                    for (option in variant.selectedOptions) {
                        if (option.name == keyName) {
                            if (keyName == "Size") {
                                layout.itemName.text = option.value.formatSize() + " - " + Util.currencyFormatted(variant.price)
                            } else if (keyName == "Layout" || keyName == "Color" || keyName == "Colour"){
                                layout.itemName.text = option.value
                            } else {
                                layout.itemName.text = option.value + " - " + Util.currencyFormatted(variant.price)
                            }
                            // If several options share the key name, the last match wins.
                            optionName = option.value
                        }
                    }
                }

                // For example, "Dark Grey / Oak" becomes "dark_grey_oak". With key "None" nothing
                // is matched, so this stays "".
                optionName = optionName.toLowerCase().replace(" / ","_").replace(" ","_")
                // For example, key "Size", product "zen_bed" and option "90" give
                // "assets/option_size_zen_bed_90.png", with the per-option fallback
                // "assets/option_size_90.png".
                val imageName = "assets/option_${keyName.toLowerCase()}_${productTitle}_${optionName}.png"
                val imageConfigName = "assets/option_${keyName.toLowerCase()}_${optionName}.png"

                // Work out what image (if any) we need to show
                var assetURL = ProductOptionsHelpers.getAssetURL(imageName)
                // Lookup order is the product-specific asset, then the per-option asset, then the
                // variant's own image URL.
                if (assetURL.isNullOrEmpty()) {
                    assetURL = ProductOptionsHelpers.getAssetURL(imageConfigName)
                }
                if (assetURL.isNullOrEmpty()) {
                    assetURL = variant.image?.transformedSrc
                }

                // If all three lookups yield null, no load is started for this row.
                assetURL?.let {
                    Picasso.with(applicationContext).load(it).into(layout.itemImage)
                }

                // The click hands the bound variant to the listener, which onCreate routes to
                // handleNextStep.
                layout.setOnClickListener{clickListener(variant)}
            }


        }
    }
}
