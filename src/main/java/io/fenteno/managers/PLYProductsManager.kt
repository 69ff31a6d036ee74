/*
 * Holds the store product ids that were found sellable. hasStoreProducts reads PLYManager.storage,
 * so setContext must have run first.
 */
package io.fenteno.managers

/**
 * Keeps which products of the backend the stores can sell, as found by PLYStoreManager.allProducts.
 */
object PLYProductsManager {

    internal var storeProductIds: Set<String> = emptySet()

    /** True once products are loaded and at least one of their plans is sold by a store. */
    fun hasStoreProducts(): Boolean =
        storeProductIds.isNotEmpty() && PLYManager.storage.products.isNotEmpty()
}
