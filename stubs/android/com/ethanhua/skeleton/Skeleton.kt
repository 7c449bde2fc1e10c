// Stand-in for com.ethanhua:skeleton, which no registry serves: while shown, the list holds
// `count` placeholder rows of the given layout in the given colour; hide() gives the list its
// own adapter back. The shimmer animation and its angle are not drawn.
package com.ethanhua.skeleton

import android.support.v4.content.ContextCompat
import android.support.v7.widget.RecyclerView
import android.view.LayoutInflater
import android.view.ViewGroup

object Skeleton {
    fun bind(recyclerView: RecyclerView?): RecyclerViewSkeletonScreen.Builder =
        RecyclerViewSkeletonScreen.Builder(recyclerView!!)
}

class RecyclerViewSkeletonScreen private constructor(
    private val recyclerView: RecyclerView,
    private val actualAdapter: RecyclerView.Adapter<*>?,
    private val skeletonAdapter: RecyclerView.Adapter<*>
) {
    fun show() {
        recyclerView.adapter = skeletonAdapter
    }

    fun hide() {
        recyclerView.adapter = actualAdapter
    }

    class Builder(private val recyclerView: RecyclerView) {
        private var actualAdapter: RecyclerView.Adapter<*>? = null
        private var count = 10
        /**
         * If load() is never called the layout stays 0 and inflating a placeholder row fails in
         * this stub, whereas the library falls back to its own default skeleton row layout.
         */
        private var layout = 0
        private var color = android.R.color.darker_gray

        fun adapter(adapter: RecyclerView.Adapter<*>?) = apply { actualAdapter = adapter }
        fun count(count: Int) = apply { this.count = count }
        fun color(colorRes: Int) = apply { color = colorRes }
        fun angle(angle: Int) = this
        fun load(layoutRes: Int) = apply { layout = layoutRes }

        fun show(): RecyclerViewSkeletonScreen {
            val screen = RecyclerViewSkeletonScreen(recyclerView, actualAdapter, PlaceholderAdapter(count, layout, color))
            screen.show()
            return screen
        }
    }

    private class PlaceholderAdapter(
        private val count: Int,
        private val layout: Int,
        private val color: Int
    ) : RecyclerView.Adapter<RecyclerView.ViewHolder>() {
        override fun getItemCount() = count

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
            val view = LayoutInflater.from(parent.context).inflate(layout, parent, false)
            view.setBackgroundColor(ContextCompat.getColor(parent.context, color))
            return object : RecyclerView.ViewHolder(view) {}
        }

        override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {}
    }
}
