package com.zenrilor.messaging.ui.articles;

import android.content.Context;
import android.graphics.Bitmap;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.RequestBuilder;
import com.bumptech.glide.load.DecodeFormat;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.request.RequestOptions;
import com.zenrilor.messaging.ui.view.CATextView;

import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Binds ArticlesModel rows. "blog" items load a remote image taken from their HTML content; all
 * other items load a bundled resource.
 */
public class ArticlesRecyclerViewAdapter extends RecyclerView.Adapter<ArticlesRecyclerViewAdapter.ViewHolder> {

    private List<ArticlesModel> mData;
    private LayoutInflater mInflater;
    private ItemClickListener mClickListener;
    private Matcher m;
    private final Context mContext;

    // data is passed into the constructor
    ArticlesRecyclerViewAdapter(Context context, List<ArticlesModel> data) {
        this.mInflater = LayoutInflater.from(context);
        // The list is kept by reference, not copied, so changes to it appear only after the
        // matching notify call.
        this.mData = data;
        mContext = context;
    }

    // inflates the row layout from xml when needed
    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = mInflater.inflate(com.zenrilor.messages.improved.R.layout.articles_list_item, parent, false);
        return new ViewHolder(view);
    }

    // binds the data to the item in each row
    @Override
    public void onBindViewHolder(final ViewHolder holder, int position) {
        ArticlesModel articlesModel = mData.get(position);

        if(articlesModel.getArticleType().equalsIgnoreCase("blog")) {
            String description = articlesModel.getDescription();
            String content =  articlesModel.getContent();
            // Group 4 is the src value and group 3 the optional opening quote that must close it.
            // The \G branch only continues an earlier match, so the first find() always starts at
            // "<img".
            Pattern MY_PATTERN = Pattern.compile("(<img\\b|(?!^)\\G)[^>]*?\\b(src)=([\"']?)([^\"]*)\\3");

            holder.myTextView.setText(articlesModel.getTitle());
            // use the src of the first <img> tag in the content as the article image
            if (content != null) {
                m = MY_PATTERN.matcher(content);
                // Only the first image in the content is used.
                if (m.find()) {
                    if (!m.group(1).isEmpty()){
                        System.out.println("\n--- NEW MATCH ---");
                    }
                    System.out.println(m.group(2) + ": " + m.group(4));
                    String imgsrc = m.group(4);
                    if(!m.group(4).contains("http:")&&!m.group(4).contains("https:")){
                        imgsrc = "http:" + m.group(4);
                    }
                    // Stored on the model. When content is null or has no image, whatever imgsrc
                    // the model already holds is loaded.
                    articlesModel.setImgsrc(imgsrc);
                }
            }

            // Disk caching is off, so an image that is not held in memory is fetched again on
            // rebind. It is decoded to an ARGB_8888 bitmap the size of the tile's image view.
            RequestOptions options = new RequestOptions().format(DecodeFormat.PREFER_ARGB_8888).diskCacheStrategy(DiskCacheStrategy.NONE);
            RequestBuilder<Bitmap> requestBuilder = Glide.with(mContext).asBitmap();
            requestBuilder.load(articlesModel.getImgsrc());
            requestBuilder.apply(options).into(holder.myImageView);
        } else {
            holder.myTextView.setText(articlesModel.getTitle());

            RequestOptions options = new RequestOptions().format(DecodeFormat.PREFER_ARGB_8888).diskCacheStrategy(DiskCacheStrategy.NONE);
            Glide.with(mContext)
                    .asBitmap()
                    .load(Integer.valueOf(articlesModel.getImageResource()))
                    .apply(options)
                    .into(holder.myImageView);
        }
    }

    // total number of rows
    @Override
    public int getItemCount() {
        return mData.size();
    }


    // stores and recycles views as they are scrolled off screen
    public class ViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {
        CATextView myTextView;
        ImageView myImageView;

        ViewHolder(View itemView) {
            super(itemView);
            myTextView = itemView.findViewById(com.zenrilor.messages.improved.R.id.article_text);
            myImageView = itemView.findViewById(com.zenrilor.messages.improved.R.id.article_image);
            itemView.setOnClickListener(this);
        }

        @Override
        public void onClick(View view) {
            // getAdapterPosition() can be RecyclerView.NO_POSITION (-1) while the item is being
            // removed, and it is passed on unchecked.
            if (mClickListener != null) mClickListener.onItemClick(getAdapterPosition());
        }
    }

    // convenience method for getting data at click position
    ArticlesModel getItem(int id) {
        // Throws IndexOutOfBoundsException for any position outside the list, including -1.
        return mData.get(id);
    }

    // allows clicks events to be caught
    void setClickListener(ItemClickListener itemClickListener) {
        this.mClickListener = itemClickListener;
    }

    public interface ItemClickListener {
        void onItemClick(int position);
    }
}
