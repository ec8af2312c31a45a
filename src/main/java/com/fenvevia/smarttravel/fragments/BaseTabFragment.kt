/*
 * Base tab fragment that builds its view binding by calling the binding class's static
 * inflate(LayoutInflater, ViewGroup, Boolean) through reflection. Subclasses only name the binding
 * class and implement the no-argument onViewCreated hook. The platform's onCreateView fills
 * binding before onViewCreated forwards to that hook.
 */
package com.fenvevia.smarttravel.fragments

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.fragment.app.Fragment
import androidx.viewbinding.ViewBinding
import java.lang.reflect.Method

abstract class BaseTabFragment<VIEW_BINDING: ViewBinding>: Fragment() {
    lateinit var binding: VIEW_BINDING

    abstract val viewBindingClass: Class<VIEW_BINDING>

    /**
     * Looked up once, on first use; getMethod throws NoSuchMethodException if the class lacks this
     * public signature with a primitive boolean.
     */
    private val inflateMethod: Method by lazy {
        viewBindingClass.getMethod(
            "inflate",
            LayoutInflater::class.java,
            ViewGroup::class.java,
            Boolean::class.java
        )
    }

    @Suppress("UNCHECKED_CAST")
    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        // Passing false keeps the inflater from attaching the view, because the fragment manager
        // adds it to container itself.
        binding = inflateMethod.invoke(null, inflater, container, false) as VIEW_BINDING
        return binding.root
    }

    @Suppress("UNUSED_PARAMETER")
    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        onViewCreated()
    }

    abstract fun onViewCreated()

    open fun onBackPressed(): Boolean { return false }
}
