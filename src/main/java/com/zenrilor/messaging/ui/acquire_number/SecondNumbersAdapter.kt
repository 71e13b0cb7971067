/*
 * Shows MASecondNumber rows in a RecyclerView, with ListAdapter diffing each submitted list
 * through MASecondNumber.DIFF_CALLBACK. Each row shows the number, country, locality and region,
 * and its delete button passes the row to the listener.
 */
package com.zenrilor.messaging.ui.acquire_number

import android.view.LayoutInflater
import android.view.ViewGroup
import androidx.recyclerview.widget.ListAdapter
import androidx.recyclerview.widget.RecyclerView
import com.zenrilor.databinding.SecondNumberItemBinding

class SecondNumbersAdapter(var listener: OnItemSelectedListener) :
    ListAdapter<MASecondNumber, SecondNumbersAdapter.ViewHolder>(MASecondNumber.DIFF_CALLBACK) {

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
        // The row is not attached to parent here because RecyclerView adds it itself.
        val binding = SecondNumberItemBinding.inflate(LayoutInflater.from(parent.context), parent, false)
        return ViewHolder(binding)
    }

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        val suggestion = getItem(position)
        holder.bind(position, suggestion)
    }

    inner class ViewHolder(
        private val binding: SecondNumberItemBinding
    ) : RecyclerView.ViewHolder(binding.root) {

        fun bind(position: Int, item: MASecondNumber) {

            binding.secondNumber.text = item.phoneNumber
            binding.secondNumberIsoCountry.text = item.isoCountry
            binding.secondNumberLocality.text = item.locality
            binding.secondNumberRegion.text = item.region

            binding.deleteNumber.run {
                setOnClickListener {
                    // adapterPosition is read at click time, so it reflects moves since binding,
                    // and it is RecyclerView.NO_POSITION if the row is no longer in the adapter.
                    listener.onItemDeleted(adapterPosition, item)
                }
            }

        }
    }

    interface OnItemSelectedListener {
        fun onItemDeleted(position: Int, item: MASecondNumber)
    }
}
